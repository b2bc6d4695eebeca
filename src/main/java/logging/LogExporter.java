package logging;

import com.melrizo.optlog.FileSink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

// Copies the log files byte for byte (so in their own encoding) into "<pkg>-logs" under the external files dir.
public class LogExporter {
    private final FileSink sink;
    private final File extDir;
    private final String pkg;

    public LogExporter(FileSink sink, LogEncoding encoding, File extDir, String pkg) {
        this.sink = sink;
        this.extDir = extDir;
        this.pkg = pkg;
    }

    // Returns the folder written, or null without external storage.
    public File export() throws IOException {
        if (extDir == null) return null;
        sink.flush();
        File target = new File(extDir, pkg + "-logs");
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("cannot create " + target);
        for (File f : sink.getDirectory().listLogFiles()) {
            Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}
