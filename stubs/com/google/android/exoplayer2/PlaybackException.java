// Stand-in for ExoPlayer 2's PlaybackException.
package com.google.android.exoplayer2;

public class PlaybackException extends Exception {
    private final String codeName;

    /**
     * ExoPlayer takes an int error code here, not its name.
     */
    public PlaybackException(String message, Throwable cause, String codeName) {
        super(message, cause);
        this.codeName = codeName;
    }

    public String getErrorCodeName() {
        return codeName;
    }
}
