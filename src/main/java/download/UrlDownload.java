/*
 * Fetches a URL without signing into a "direct" folder under the app cache dir, naming the file by
 * PathUtil.cacheKey of the URL. It writes to a .part sibling first and then renames it onto the
 * final name, so only a finished download sets that name.
 */
package download;

import com.melrizo.player.App;
import com.melrizo.player.util.PathUtil;

import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.File;

/** Downloads a direct URL as it is, past the track cache. */
public class UrlDownload extends Download {
    private final String url;

    private UrlDownload(String url, SingleEmitter<?> emitter) {
        super(emitter);
        this.url = url;
    }

    @Override
    public DownloadResult execute() {
        // One file per URL, replaced by each finished download.
        File target = new File(new File(App.getInstance().getCacheDir(), "direct"), PathUtil.cacheKey(url));
        DownloadResult result = fetch(url, new File(target.getPath() + ".part"));
        if (result.file == null) return result;
        // A failed rename is reported as a retryable error.
        return result.file.renameTo(target) ? DownloadResult.ok(target) : DownloadResult.failed(true);
    }

    public static class Builder {
        private final String url;
        private final SingleEmitter<?> emitter;

        public Builder(String url, SingleEmitter<?> emitter) {
            this.url = url;
            this.emitter = emitter;
        }

        public UrlDownload build() {
            return new UrlDownload(url, emitter);
        }
    }
}
