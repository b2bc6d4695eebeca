// Stand-in for ExoPlayer 2's AudioAttributes under its obfuscated name; e_2 is its Builder.
package com.google.android.exoplayer2.audio;

public class a_2 {
    public static class e_2 {
        // setUsage; the stand-in player makes no sound, so the attributes are not kept.
        public e_2 f(int usage) {
            return this;
        }

        // setContentType
        public e_2 c(int contentType) {
            return this;
        }

        // build
        public a_2 a() {
            return new a_2();
        }
    }
}
