/*
 * Keeps a width and height that are fixed by the constructor and can only be read back afterwards,
 * never changed.
 */
package com.valvirex.iidcontrolbase.data;

/**
 * A measured width and height, in pixels.
 */
public class SizeData {
    private final int width;
    private final int height;

    public SizeData(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
