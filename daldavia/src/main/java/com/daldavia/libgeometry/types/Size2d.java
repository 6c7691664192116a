package com.daldavia.libgeometry.types;

/**
 * Integer width (x) and height (y), such as a video resolution.
 */
public class Size2d {
    public int x;
    public int y;

    public Size2d(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
