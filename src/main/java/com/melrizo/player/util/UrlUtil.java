package com.melrizo.player.util;

public final class UrlUtil {
    private UrlUtil() {
    }

    /** True for a full http(s) URL, false for a storage key that is signed first. */
    public static boolean isDirect(String path) {
        return path != null && (path.regionMatches(true, 0, "http://", 0, 7)
                || path.regionMatches(true, 0, "https://", 0, 8));
    }
}
