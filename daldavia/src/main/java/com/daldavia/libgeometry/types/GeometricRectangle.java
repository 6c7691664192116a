/*
 * Holds a rectangle as four public double fields, tests whether a point lies within it, and gives
 * its centre and a copy.
 */
package com.daldavia.libgeometry.types;

/**
 * Mutable rectangle in pixel-index convention: the last valid column is x + width - 1.
 */
public class GeometricRectangle {
    public double x;
    public double y;
    public double width;
    public double height;

    public GeometricRectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The border counts as inside.
     */
    public boolean isInside(Point2d p) {
        // Example: x=0 and width=100 accept p.x from 0 to 99, so width counts pixels rather than
        // measuring length.
        return (p.x >= x) && (p.x <= x + width - 1) && (p.y >= y) && (p.y <= y + height - 1);
    }

    public boolean isStrictlyInside(Point2d p) {
        // Excludes the border: with x=0 and width=100, only 0 < p.x < 99 passes.
        return (p.x > x) && (p.x < x + width - 1) && (p.y > y) && (p.y < y + height - 1);
    }

    public Point2d center() {
        // Uses width/2 without the -1 that isInside uses, so x=0 and width=100 give 50, not 49.5.
        return new Point2d(x + width / 2.0, y + height / 2.0);
    }

    public GeometricRectangle createCopy() {
        return new GeometricRectangle(x, y, width, height);
    }

    @Override
    public String toString() {
        return "GeometricRectangle{x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "}";
    }
}
