/*
 * Wraps the logs folder, creating it in of, and lists the .log files it holds.
 */
package logging;

import java.io.File;
import java.util.Arrays;

// The "logs" folder under the app's files dir.
public final class LogDirectory {
    private final File dir;

    private LogDirectory(File dir) {
        this.dir = dir;
    }

    public static LogDirectory of(File filesDir) {
        File dir = new File(filesDir, "logs");
        dir.mkdirs();
        return new LogDirectory(dir);
    }

    public File getDir() {
        return dir;
    }

    public File[] listLogFiles() {
        // listFiles returns null when the folder cannot be read, and that becomes an empty array;
        // the sort orders the files by path.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }
}
