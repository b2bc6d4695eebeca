// Stand-in for ExoPlayer 2's MediaItem under its obfuscated name: the media's URI.
package com.google.android.exoplayer2;

import android.net.Uri;

public class a0_2 {
    final Uri uri;

    a0_2(Uri uri) {
        this.uri = uri;
    }

    // fromUri(Uri)
    public static a0_2 e(Uri uri) {
        return new a0_2(uri);
    }
}
