package com.valvirex.iidcontrolbase.data;

/**
 * A point in view coordinates.
 */
public class GPoint {
    public int x;
    public int y;

    public GPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
