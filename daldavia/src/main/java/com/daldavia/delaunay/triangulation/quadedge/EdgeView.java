/*
 * Value type for an undirected edge: two views are equal when their endpoints match in either
 * order. The hash adds the endpoint hashes, so swapping the endpoints leaves it unchanged, which
 * keeps it consistent with equals.
 */
package com.daldavia.delaunay.triangulation.quadedge;

import com.daldavia.libgeometry.types.Point2d;

import java.util.Objects;

public class EdgeView {
    protected Point2d _orig;
    protected Point2d _dest;

    public EdgeView(Point2d orig, Point2d dest) {
        this._orig = orig;
        this._dest = dest;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Adding rather than chaining the endpoint hashes makes the order irrelevant: both (o,d)
        // and (d,o) give 469 + h(o) + h(d).
        hash = 67 * hash + Objects.hashCode(this._orig) + Objects.hashCode(this._dest);
        return hash;
    }

    protected boolean equals(Object obj11, Object obj12, Object obj21, Object obj22) {
        return Objects.equals(obj11, obj12) && Objects.equals(obj21, obj22);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EdgeView other = (EdgeView) obj;
        // Tries the same direction first and then the reversed one; null endpoints compare through
        // Objects.equals.
        return    equals(this._orig, other._orig, this._dest, other._dest) ||
                    equals(this._orig, other._dest, this._dest, other._orig);
    }
    
}
