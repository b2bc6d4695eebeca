// Stand-in for ExoPlayer 2's Player under its obfuscated name; d_2 is Player.Listener.
package com.google.android.exoplayer2;

public interface z0_2 {
    interface d_2 {
        // onPlaybackStateChanged
        default void f0(int playbackState) {
        }

        // onPlayerError
        default void T(PlaybackException error) {
        }
    }
}
