/*
 * Each launch reason carries the lowercase string that getValue returns.
 */
package com.melrizo.player.vo;

public enum LaunchReason {
    RECOVERED("recovered");

    private final String value;

    LaunchReason(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
