// Stand-in for ExoPlayer 2's AudioAttributes under its obfuscated name; e_2 is its Builder.
package com.google.android.exoplayer2.audio;

public class a_2 {
    public final int usage;
    public final int contentType;

    a_2(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static class e_2 {
        int usage = 1;
        int contentType;

        // setUsage
        public e_2 f(int usage) {
            this.usage = usage;
            return this;
        }

        // setContentType
        public e_2 c(int contentType) {
            this.contentType = contentType;
            return this;
        }

        // build
        public a_2 a() {
            return new a_2(usage, contentType);
        }
    }
}
