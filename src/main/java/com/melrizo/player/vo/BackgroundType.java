package com.melrizo.player.vo;

public enum BackgroundType {
    COLOR("color"),
    IMAGE("image"),
    TRANSPARENT("transparent");

    private final String name;

    BackgroundType(String name) {
        this.name = name;
    }

    /** The type as the server writes it in backgroundType. */
    public String getName() {
        return name;
    }
}
