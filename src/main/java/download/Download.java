/*
 * Base for a single download: subclasses choose their target and call fetch, which streams an HTTP
 * response into a file and reports a DownloadResult. The shared emitter is polled between buffers,
 * so disposing of it ends the copy and removes the partial file.
 */
package download;

import io.reactivex.rxjava3.core.SingleEmitter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** One download, run on the caller's thread; it stops once the emitter is disposed. */
public abstract class Download {
    protected final SingleEmitter<?> emitter;

    protected Download(SingleEmitter<?> emitter) {
        this.emitter = emitter;
    }

    public abstract DownloadResult execute();

    /** Fetches url into target. */
    protected DownloadResult fetch(String url, File target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Answers other than 200 fail without touching the file; 5xx, 408 and 429 are
                // marked retryable, so a 404 is final while a 503 can be tried again.
                return DownloadResult.failed(code >= 500 || code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == 429);
            }
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16 * 1024];
                // Copies 16 KB at a time until the stream ends, when read returns -1, or until the
                // emitter is disposed.
                for (int n; !emitter.isDisposed() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (emitter.isDisposed()) {
                target.delete();
                return DownloadResult.failed(false);
            }
            return DownloadResult.ok(target);
        } catch (IOException e) {
            // Any I/O error, including a failed connect or a timeout, deletes the partial file and
            // is marked retryable.
            target.delete();
            return DownloadResult.failed(true);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
