package download;

import java.io.File;

/** The outcome of a download: the file, or an error that may be worth a retry. */
public class DownloadResult {
    public final File file;
    private final boolean retry;

    private DownloadResult(File file, boolean retry) {
        this.file = file;
        this.retry = retry;
    }

    static DownloadResult ok(File file) {
        return new DownloadResult(file, false);
    }

    static DownloadResult failed(boolean retry) {
        return new DownloadResult(null, retry);
    }

    public boolean hasError() {
        return file == null;
    }

    /** A transient failure (network, server error) that another attempt may get past. */
    public boolean shouldRetry() {
        return retry;
    }
}
