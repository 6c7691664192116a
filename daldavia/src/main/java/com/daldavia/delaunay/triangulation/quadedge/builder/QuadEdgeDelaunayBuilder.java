/*
 * Declares the geometry services the quad-edge Delaunay code relies on. These cover making
 * rectangles, points and subdivisions, testing and computing where an edge crosses a rectangle's
 * border, visiting edges within bounds, and rounding a point.
 */
package com.daldavia.delaunay.triangulation.quadedge.builder;

import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.Edge;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.BiConsumer;

public interface QuadEdgeDelaunayBuilder {

    GeometricRectangle createRectangle( double x, double y, double width, double height );

    DelaunaySubdivision createDelaunaySubdivision( GeometricRectangle bounds );

    Point2d createPoint( double x, double y );

    Point2d createPoint( Point2d pt );

    boolean intersectsWithBoundary( Edge edge, GeometricRectangle bounds );

    void browseEdges( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer );

    Point2d getIntersectionWithBoundary( GeometricRectangle bounds, Point2d pt1, Point2d pt2 );

    /**
     * Changes the given point in place instead of returning a new one.
     */
    void round( Point2d pt );
}
