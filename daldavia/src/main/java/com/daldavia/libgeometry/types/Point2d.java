package com.daldavia.libgeometry.types;

/**
 * Mutable 2D point. Equality, hash and order are by value; the order is by y, then by x.
 */
public class Point2d implements Comparable<Point2d> {
    public double x;
    public double y;

    public Point2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point2d createCopy() {
        return new Point2d(x, y);
    }

    public boolean isInt() {
        return (x == Math.rint(x)) && (y == Math.rint(y));
    }

    public Point2d createIntCopyIfNotInt() {
        return isInt() ? this : new Point2d(Math.round(x), Math.round(y));
    }

    public double squaredDistance(Point2d p) {
        double dx = x - p.x;
        double dy = y - p.y;
        return dx * dx + dy * dy;
    }

    public Point2d subtract(Point2d p) {
        return new Point2d(x - p.x, y - p.y);
    }

    public double norm() {
        return Math.sqrt(x * x + y * y);
    }

    public int getIntX() {
        return (int) Math.round(x);
    }

    public int getIntY() {
        return (int) Math.round(y);
    }

    /**
     * Writes (x + dx, y + dy) into result, which may be this, and returns it.
     */
    public Point2d applyDeltas(int dx, int dy, Point2d result) {
        result.x = x + dx;
        result.y = y + dy;
        return result;
    }

    protected static int compare(double a, double b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }

    @Override
    public int compareTo(Point2d that) {
        int result = compare(y, that.y);
        return (result != 0) ? result : compare(x, that.x);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Point2d) && (((Point2d) obj).x == x) && (((Point2d) obj).y == y);
    }

    @Override
    public int hashCode() {
        // + 0.0 turns -0.0 into 0.0, which equals() treats as the same value
        return 31 * Double.hashCode(x + 0.0) + Double.hashCode(y + 0.0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
