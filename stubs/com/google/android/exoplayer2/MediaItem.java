// Stand-in for ExoPlayer 2's MediaItem (real name).
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem extends a0_2 {
    MediaItem(Uri uri) {
        super(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }
}
