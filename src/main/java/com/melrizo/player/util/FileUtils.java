package com.melrizo.player.util;

import com.melrizo.player.App;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** The local file of an S3 id or song path when the track cache holds it, else null. */
    public static String resolvePath(String path) {
        if (path == null) {
            return null;
        }
        File file = App.getInstance().cacheManager.get(cacheKey(path));
        return file != null ? file.getAbsolutePath() : null;
    }

    /** The track cache key of a path: one flat file name. */
    public static String cacheKey(String path) {
        return path.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
