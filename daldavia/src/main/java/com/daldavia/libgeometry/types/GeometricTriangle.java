package com.daldavia.libgeometry.types;

import java.util.Objects;

/**
 * Triangle of three points. Equality, hash and order follow the vertices in their stored order.
 */
public class GeometricTriangle implements Comparable<GeometricTriangle> {
    protected Point2d _vertex1;
    protected Point2d _vertex2;
    protected Point2d _vertex3;

    /**
     * normalizeOrder rotates the vertices (keeping their turn) so the least one comes first, so
     * the same triangle reached from any of its vertices is equal.
     */
    public GeometricTriangle(Point2d v1, Point2d v2, Point2d v3, boolean normalizeOrder) {
        if (normalizeOrder && (v2.compareTo(v1) < 0) && (v2.compareTo(v3) <= 0)) {
            Point2d tmp = v1; v1 = v2; v2 = v3; v3 = tmp;
        } else if (normalizeOrder && (v3.compareTo(v1) < 0) && (v3.compareTo(v2) < 0)) {
            Point2d tmp = v3; v3 = v2; v2 = v1; v1 = tmp;
        }
        _vertex1 = v1;
        _vertex2 = v2;
        _vertex3 = v3;
    }

    public Point2d getVertex1() { return _vertex1; }

    public Point2d getVertex2() { return _vertex2; }

    public Point2d getVertex3() { return _vertex3; }

    /**
     * Centre of the inscribed circle; a collapsed triangle gives its first vertex.
     */
    public Point2d getInCenter() {
        double a = Math.sqrt(_vertex2.squaredDistance(_vertex3));
        double b = Math.sqrt(_vertex3.squaredDistance(_vertex1));
        double c = Math.sqrt(_vertex1.squaredDistance(_vertex2));
        double p = a + b + c;
        if (p == 0.0)
            return _vertex1.createCopy();
        return new Point2d((a * _vertex1.x + b * _vertex2.x + c * _vertex3.x) / p,
                (a * _vertex1.y + b * _vertex2.y + c * _vertex3.y) / p);
    }

    /**
     * A new triangle scaled by factor about the incenter, vertices in the same order.
     */
    public GeometricTriangle zoom(double factor) {
        Point2d c = getInCenter();
        return new GeometricTriangle(zoom(_vertex1, c, factor), zoom(_vertex2, c, factor), zoom(_vertex3, c, factor), false);
    }

    protected Point2d zoom(Point2d pt, Point2d center, double factor) {
        return new Point2d(center.x + (pt.x - center.x) * factor, center.y + (pt.y - center.y) * factor);
    }

    @Override
    public int compareTo(GeometricTriangle that) {
        int result = _vertex1.compareTo(that._vertex1);
        if (result == 0)
            result = _vertex2.compareTo(that._vertex2);
        return (result != 0) ? result : _vertex3.compareTo(that._vertex3);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeometricTriangle))
            return false;
        GeometricTriangle that = (GeometricTriangle) obj;
        return Objects.equals(_vertex1, that._vertex1) && Objects.equals(_vertex2, that._vertex2)
                && Objects.equals(_vertex3, that._vertex3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_vertex1, _vertex2, _vertex3);
    }

    @Override
    public String toString() {
        return "GeometricTriangle{" + _vertex1 + ", " + _vertex2 + ", " + _vertex3 + "}";
    }
}
