/*
 * Derives track cache keys: 40 lowercase hex digits of the SHA-1 of the path's UTF-8 bytes, plus
 * the extension when it is a dot and one to five letters or digits.
 */
package com.melrizo.player.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PathUtil {
    private PathUtil() {
    }

    /** The track cache key of a path: a hash of it, keeping a short file extension. */
    public static String cacheKey(String path) {
        StringBuilder key = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(path.getBytes(StandardCharsets.UTF_8))) {
                key.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash. "x/song.mp3" keeps ".mp3", while in "a.b/track"
        // the dot comes before the slash, so no extension is kept.
        String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        return ext.matches("\\.[A-Za-z0-9]{1,5}") ? key + ext : key.toString();
    }
}
