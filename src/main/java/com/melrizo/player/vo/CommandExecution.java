package com.melrizo.player.vo;

/** Results a remote command reports back to the server. */
public final class CommandExecution {
    public static final String RESPONSE_OK = "OK";
    public static final String RESPONSE_NO_WAKE = "NO_WAKE";
    public static final String RESPONSE_ERROR = "ERROR";
    public static final String RESPONSE_NOT_SUPPORTED = "NOT_SUPPORTED";

    private CommandExecution() {
    }
}
