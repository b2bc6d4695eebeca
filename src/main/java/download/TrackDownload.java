/*
 * Fetches a track by its storage path into the CacheManager's track cache. execute first checks
 * the cache when useCache is set. It then signs the path with the source to get a URL, downloads
 * into the key's .part file through fetch, and finally moves that file into place with put. The
 * Builder collects the path, the emitter and the two options before build.
 */
package download;

import com.melrizo.player.App;
import com.melrizo.player.util.PathUtil;
import com.melrizo.player.util.SignatureUtil;

import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.File;

import settings.CacheManager;

/** Downloads a track's storage key into the track cache, under PathUtil.cacheKey(path). */
public class TrackDownload extends Download {
    private final String path;
    private final boolean useCache;
    private final String source;

    private TrackDownload(Builder b) {
        super(b.emitter);
        this.path = b.path;
        this.useCache = b.useCache;
        this.source = b.source;
    }

    @Override
    public DownloadResult execute() {
        CacheManager cache = App.getInstance().cacheManager;
        String key = PathUtil.cacheKey(path);
        // A cached file is returned at once; without useCache it is fetched again and replaced.
        File cached = useCache ? cache.get(key) : null;
        if (cached != null) return DownloadResult.ok(cached);
        String url;
        try {
            url = SignatureUtil.sign(path, false, false, source);
        } catch (Exception e) {
            // A signing failure returns an error that is not retryable, before any network call is
            // made.
            return DownloadResult.failed(false);
        }
        DownloadResult result = fetch(url, cache.tempFile(key));
        // A failed fetch is passed on unchanged, keeping its retry flag.
        if (result.file == null) return result;
        File file = cache.put(key, result.file);
        // If the finished file cannot be moved into the cache, the download counts as a retryable
        // failure.
        return file != null ? DownloadResult.ok(file) : DownloadResult.failed(true);
    }

    public static class Builder {
        private final String path;
        private final SingleEmitter<?> emitter;
        /**
         * Unless they are set, useCache stays false and source stays null.
         */
        private boolean useCache;
        private String source;

        public Builder(String path, SingleEmitter<?> emitter) {
            this.path = path;
            this.emitter = emitter;
        }

        public Builder useCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        /** The track's source, passed on as its signature. */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public TrackDownload build() {
            return new TrackDownload(this);
        }
    }
}
