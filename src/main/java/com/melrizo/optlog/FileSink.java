/*
 * open must run before write, since write and flush do nothing while the writer is null. Each
 * written line gets the context supplier's snapshot after " | " and is flushed at once; attach
 * adds a flush when memory runs low. Every use of the writer is synchronized on the sink, and
 * write and flush swallow I/O errors rather than throw them.
 */
package com.melrizo.optlog;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.function.Supplier;

import logging.LogDirectory;
import logging.LogEncoding;

// Appends log records to "<prefix>optlog.log" in the log directory.
public class FileSink {
    private final LogDirectory directory;
    private final LogEncoding encoding;
    private final String prefix;
    private final String version;
    private BufferedWriter writer;
    private volatile Supplier<LogContext.Snapshot> contextSupplier;

    public FileSink(LogDirectory directory, LogEncoding encoding, String prefix, String version) {
        this.directory = directory;
        this.encoding = encoding;
        // A null prefix gives the plain name "optlog.log".
        this.prefix = prefix == null ? "" : prefix;
        this.version = version;
    }

    public File getFile() {
        return new File(directory.getDir(), prefix + "optlog.log");
    }

    public LogDirectory getDirectory() {
        return directory;
    }

    public synchronized void open() throws IOException {
        // A second open does nothing. The file opens in append mode, so records from earlier runs
        // stay and each session begins with a header line.
        if (writer != null) return;
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFile(), true), encoding.charset));
        writer.write("# optlog version=" + version + " opened=" + Analytics.timestamp());
        writer.newLine();
        writer.flush();
    }

    public void setContextSupplier(Supplier<LogContext.Snapshot> supplier) {
        this.contextSupplier = supplier;
    }

    // Flushes when the system asks the app to trim memory.
    public void attach(Application app) {
        app.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Flushes at any trim level.
                flush();
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                flush();
            }
        });
    }

    public synchronized void write(String line) {
        if (writer == null) return;
        Supplier<LogContext.Snapshot> supplier = contextSupplier;
        String context = null;
        if (supplier != null) {
            try {
                // If the supplier throws, the context is dropped but the line is still written; a
                // null snapshot becomes the text "null" and is appended.
                context = String.valueOf(supplier.get());
            } catch (RuntimeException ignored) {
            }
        }
        try {
            writer.write(context == null || context.isEmpty() ? line : line + " | " + context);
            writer.newLine();
            // Flushed per line, so the file is current after every record.
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    public synchronized void flush() {
        if (writer == null) return;
        try {
            writer.flush();
        } catch (IOException ignored) {
        }
    }
}
