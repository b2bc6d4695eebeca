// Stand-in for ExoPlayer 2's AudioAttributes (real name) and its Builder.
package com.google.android.exoplayer2.audio;

public class AudioAttributes extends a_2 {
    public static final class Builder extends e_2 {
        @Override
        public Builder f(int usage) {
            return this;
        }

        @Override
        public Builder c(int contentType) {
            return this;
        }

        @Override
        public AudioAttributes a() {
            return new AudioAttributes();
        }
    }
}
