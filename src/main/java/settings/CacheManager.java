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
}
