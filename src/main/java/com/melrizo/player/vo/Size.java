/*
 * An immutable pair of float width and height values.
 */
package com.melrizo.player.vo;

public class Size {
    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
