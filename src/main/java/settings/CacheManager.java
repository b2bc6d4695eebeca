package settings;

import android.content.Context;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The track file cache: one file per key under the app's cache dir. */
@Singleton
public class CacheManager {
    private final File dir;

    @Inject
    public CacheManager(Context context) {
        this.dir = new File(context.getCacheDir(), "tracks");
    }

    /** The cached file for key, or null when it is not cached. */
    public File get(String key) {
        File file = new File(dir, key);
        return file.isFile() ? file : null;
    }

    /** A fresh temporary file in the cache dir for a download under key. */
    public File tempFile(String key) {
        dir.mkdirs();
        return new File(dir, key + ".part");
    }

    /** Moves a finished download into the cache; the cached file, or null when the move failed. */
    public File put(String key, File downloaded) {
        File file = new File(dir, key);
        return downloaded.renameTo(file) ? file : null;
    }
}
