// Stand-in for ExoPlayer 2's MediaItem: the media's URI.
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem {
    final Uri uri;

    MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }

    public static MediaItem fromUri(String uri) {
        return fromUri(Uri.parse(uri));
    }
}
