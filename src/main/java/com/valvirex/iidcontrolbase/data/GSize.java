package com.valvirex.iidcontrolbase.data;

/**
 * A width and a height, in pixels.
 */
public class GSize {
    public float width;
    public float height;

    public GSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
