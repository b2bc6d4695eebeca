package com.melrizo.player.receiver;

import logging.LogExporter;

// Holds the exporter for the log-export entry point.
public final class OptLogExportProvider {
    private static volatile LogExporter exporter;

    private OptLogExportProvider() {
    }

    public static void setExporter(LogExporter logExporter) {
        exporter = logExporter;
    }

    public static LogExporter getExporter() {
        return exporter;
    }
}
