package com.melrizo.player.util;

import android.net.Uri;

import com.melrizo.player.App;

public final class SignatureUtil {
    private SignatureUtil() {
    }

    /** The playable URL of a storage key on the configured media host; the signature, if any, goes along.
     *  Every caller passes false for both flags, which this host does not use. */
    public static String sign(String key, boolean flagA, boolean flagB, String signature) throws Exception {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("no key");
        String url = App.getInstance().deviceSettings.apiUrl("media/"
                + Uri.encode(key.startsWith("/") ? key.substring(1) : key, "/"));
        return signature != null ? url + "?signature=" + Uri.encode(signature) : url;
    }
}
