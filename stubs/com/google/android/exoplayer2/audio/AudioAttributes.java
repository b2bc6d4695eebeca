// Stand-in for ExoPlayer 2's AudioAttributes and its Builder; the stand-in player makes no sound,
// so the attributes are not kept.
package com.google.android.exoplayer2.audio;

public class AudioAttributes {
    public static final class Builder {
        public Builder setUsage(int usage) {
            return this;
        }

        public Builder setContentType(int contentType) {
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes();
        }
    }
}
