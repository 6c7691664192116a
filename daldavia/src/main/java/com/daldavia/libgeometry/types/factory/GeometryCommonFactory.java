/*
 * A single shared factory that builds Point2d, GeometricRectangle and GeometricTriangle objects
 * and converts to and from java.awt types. The awt rectangle overload unpacks the Rectangle's int
 * fields into the double constructor. toPoint rounds each coordinate to the nearest int.
 */
package com.daldavia.libgeometry.types.factory;

import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Point;
import java.awt.Rectangle;

public class GeometryCommonFactory {
    /**
     * Created when the class loads; instance() always returns this one object.
     */
    protected static final GeometryCommonFactory INSTANCE = new GeometryCommonFactory();

    public static GeometryCommonFactory instance() {
        return INSTANCE;
    }

    public Point2d createPoint2d(double x, double y) {
        return new Point2d(x, y);
    }

    public Point2d createPoint2d(Point2d that) {
        // Returns a new object, so later changes to either point do not reach the other.
        return that.createCopy();
    }

    public GeometricRectangle createDelaunayRectangle(double x, double y, double width, double height) {
        return new GeometricRectangle(x, y, width, height);
    }

    public GeometricRectangle createDelaunayRectangle(Rectangle rect) {
        return createDelaunayRectangle(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * normalizeOrder: true gives the same triangle whichever vertex comes first; false keeps the
     * order given, which carries a vertex correspondence.
     */
    public GeometricTriangle createDelaunayTriangle(Point2d a, Point2d b, Point2d c, boolean normalizeOrder) {
        return new GeometricTriangle(a, b, c, normalizeOrder);
    }

    public Point toPoint(Point2d pt) {
        // Rounds with Math.round, so 2.5 becomes 3 and -2.5 becomes -2.
        return new Point(pt.getIntX(), pt.getIntY());
    }
}
