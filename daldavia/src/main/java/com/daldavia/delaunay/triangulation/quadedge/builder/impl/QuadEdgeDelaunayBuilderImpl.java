/*
 * Provides a shared builder that creates points and rectangles through GeometryCommonFactory,
 * builds DelaunaySubdivision objects, walks a subdivision's edges and clips segments to a
 * rectangle. The edge walk starts from the subdivision's starting edge and hands each qualifying
 * endpoint pair to a consumer, after removeBoundaryDelta. Clipping picks the endpoint outside the
 * bounds and the one strictly inside. It then tries the top or bottom side, falls back to the left
 * or right side, and solves the segment's line equation for the missing coordinate.
 */
package com.daldavia.delaunay.triangulation.quadedge.builder.impl;

import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.Edge;
import com.daldavia.delaunay.triangulation.quadedge.EdgeView;
import com.daldavia.delaunay.triangulation.quadedge.builder.QuadEdgeDelaunayBuilder;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuadEdgeDelaunayBuilderImpl implements QuadEdgeDelaunayBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger( QuadEdgeDelaunayBuilderImpl.class );

    /**
     * The class has no instance fields, so this one instance serves every caller.
     */
    protected static final QuadEdgeDelaunayBuilderImpl INSTANCE = new QuadEdgeDelaunayBuilderImpl();

    public static QuadEdgeDelaunayBuilderImpl instance() {
        return INSTANCE;
    }

    @Override
    public GeometricRectangle createRectangle( double x, double y, double width, double height ) {
        return GeometryCommonFactory.instance().createDelaunayRectangle( x, y, width, height );
    }

    @Override
    public DelaunaySubdivision createDelaunaySubdivision( GeometricRectangle bounds ) {
        return createDelaunaySubdivisionBetter( bounds );
    }

    /**
     * Uses the full width and height as the offsets, so the enclosing triangle and corner sites
     * are sized from the bounds themselves.
     */
    @Deprecated
    protected DelaunaySubdivision createDelaunaySubdivisionInternal( GeometricRectangle bounds ) {
        double topx = bounds.width;
        double topy = bounds.height;

        return createDelaunaySubdivision( bounds, topx, topy );
    }

    public DelaunaySubdivision createDelaunaySubdivisionBetter( GeometricRectangle bounds ) {
        return new DelaunaySubdivision( bounds, this );
    }

    /**
     * Builds a subdivision whose outer triangle encloses the bounds, then inserts the four
     * rectangle corners as sites. With bounds at (0,0) and topx = topy = 10, the triangle is
     * (5,-10), (-15,15), (25,15). Its left side crosses x = -3 at y = 0 and x = -11 at y = 10, and
     * its right side crosses x = 13 and x = 21, so the whole rectangle lies inside.
     */
    public DelaunaySubdivision createDelaunaySubdivision( GeometricRectangle bounds, double topx, double topy ) {
        DelaunaySubdivision result = null;

        Point2d ul = createPoint( bounds.x, bounds.y );
        Point2d dl = createPoint( bounds.x, bounds.y + topy );
        Point2d ur = createPoint( bounds.x + topx, bounds.y );
        Point2d dr = createPoint( bounds.x + topx, bounds.y + topy );

        // vertices of a big enclosing triangle around the bounds
        double x1 = bounds.x + topx / 2.0;
        double y1 = bounds.y - topy;
        Point2d pt1 = createPoint( x1, y1 );

        double y2 = bounds.y + topy * 3.0 / 2.0;
        double x2 = bounds.x - topx * 3.0 / 2.0;
        Point2d pt2 = createPoint( x2, y2 );

        double y3 = bounds.y + topy * 3.0 / 2.0;
        double x3 = bounds.x + topx * 5.0 / 2.0;
        Point2d pt3 = createPoint( x3, y3 );

        result = new DelaunaySubdivision( bounds, this, pt1, pt2, pt3 );

        result.InsertSite( ul );
        result.InsertSite( dl );
        result.InsertSite( ur );
        result.InsertSite( dr );
        result.clearReversion();

        return result;
    }

    @Override
    public void browseEdges( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds, BiConsumer<Point2d, Point2d> edgeConsumer ) {
        Edge edge = delaunaySubdivision.getStartingEdge();
        // This raw set holds both Edge objects and EdgeView keys, so a single set records which
        // edges were walked and which endpoint pairs were reported.
        Set processed = new HashSet<>();
        browseEdgesInternal( delaunaySubdivision, bounds, processed, edge, edgeConsumer );
    }

    /**
     * Traversal is depth-first through Onext and then Sym, kept on a stack of pending edges, so
     * the call depth does not grow with the number of reachable edges.
     */
    protected void browseEdgesInternal( DelaunaySubdivision delaunaySubdivision, GeometricRectangle bounds,
                                        Set processed, Edge firstEdge, BiConsumer<Point2d, Point2d> edgeConsumer ) {
        Deque<Edge> pending = new ArrayDeque<>();
        pending.push( firstEdge );
        while ( ! pending.isEmpty() ) {
            Edge edge = pending.pop();
            if ( ! processed.contains( edge ) ) {
                processed.add( edge );
                // Storing this key means that another Edge whose view is equal, as EdgeView's
                // equals decides, is skipped instead of being reported twice.
                EdgeView ev = new EdgeView( edge.Org(), edge.Dest() );
                if ( ( ! processed.contains( ev ) ) && isInside( edge, bounds ) ) {
                    edgeConsumer.accept( delaunaySubdivision.removeBoundaryDelta( edge.Org() ),
                                         delaunaySubdivision.removeBoundaryDelta( edge.Dest() ) );
                    processed.add( ev );
                }
                // Sym is pushed before Onext, so Onext is popped and explored first. An edge that
                // is already processed is dropped when popped, which ends the walk around cycles.
                pending.push( edge.Sym() );
                pending.push( edge.Onext() );
            }
        }
    }

    /**
     * An edge qualifies if either endpoint is strictly inside, or if both are inside including the
     * border. An edge lying along the border passes by the last test, while one with a border
     * endpoint and an outside endpoint fails.
     */
    protected boolean isInside( Edge edge, GeometricRectangle bounds ) {
        return bounds.isStrictlyInside( edge.Org() ) || bounds.isStrictlyInside( edge.Dest() ) ||
                ( bounds.isInside( edge.Org() ) && bounds.isInside( edge.Dest() ) );
    }

    @Override
    public boolean intersectsWithBoundary( Edge edge, GeometricRectangle bounds ) {
        return ( getOutsidePt( bounds, edge.Org(), edge.Dest() ) != null ) &&
                ( getStrictlyInsidePt( bounds, edge.Org(), edge.Dest() ) != null );
    }

    // solves the line A*x + B*y = C through pt1 and pt2 for x at the given y
    protected double calculateX( Point2d pt1, Point2d pt2, double y0 ) {
        double A = pt2.y - pt1.y;
        double B = pt1.x - pt2.x;
        double C = A * pt1.x + B * pt1.y;

        // A is zero for a horizontal segment, and the double division then gives an infinity or
        // NaN instead of throwing. For (0,0) to (4,8) at y0 = 4: A = 8, B = -4, C = 0, so x0 = 16
        // / 8 = 2.
        double x0 = ( C - B * y0 ) / A;

        return x0;
    }

    // solves the line A*x + B*y = C through pt1 and pt2 for y at the given x
    protected double calculateY( Point2d pt1, Point2d pt2, double x0 ) {
        double A = pt2.y - pt1.y;
        double B = pt1.x - pt2.x;
        double C = A * pt1.x + B * pt1.y;

        // B is zero for a vertical segment, which gives an infinity or NaN. For (0,0) to (4,8) at
        // x0 = 2: y0 = (0 - 16) / -4 = 4.
        double y0 = ( C - A * x0 ) / B;

        return y0;
    }

    @Override
    public Point2d createPoint( double xx, double yy ) {
        return GeometryCommonFactory.instance().createPoint2d( xx, yy );
    }

    @Override
    public Point2d createPoint( Point2d that ) {
        return GeometryCommonFactory.instance().createPoint2d( that );
    }

    protected Point2d getIfOutside( GeometricRectangle bounds, Point2d pt ) {
        // A point on the border counts as inside, so it is never returned as the outside point.
        return ( bounds.isInside( pt ) ? null : pt );
    }

    protected Point2d getIfStrictlyInside( GeometricRectangle bounds, Point2d pt ) {
        return ( bounds.isStrictlyInside( pt ) ? pt : null );
    }

    protected Point2d getIfPtWithCriterium( GeometricRectangle bounds, BiFunction<GeometricRectangle, Point2d, Point2d> selector,
            Point2d pt1, Point2d pt2 ) {
        // pt1 is tried first, so when both points match the selector pt1 wins; null means neither
        // matched.
        Point2d result = selector.apply( bounds, pt1 );

        if ( result == null )
            result = selector.apply( bounds, pt2 );

        return result;
    }

    protected Point2d getOutsidePt( GeometricRectangle bounds, Point2d pt1, Point2d pt2 ) {
        return getIfPtWithCriterium( bounds, this::getIfOutside, pt1, pt2 );
    }

    protected Point2d getStrictlyInsidePt( GeometricRectangle bounds, Point2d pt1, Point2d pt2 ) {
        return getIfPtWithCriterium( bounds, this::getIfStrictlyInside, pt1, pt2 );
    }

    protected boolean isNorth( GeometricRectangle bounds, Point2d pt ) {
        return ( ( pt.y < bounds.y ) );
    }

    protected boolean isWest( GeometricRectangle bounds, Point2d pt ) {
        return ( ( pt.x < bounds.x ) );
    }

    /**
     * The top side is chosen only when the outside point is above the bounds, otherwise the bottom
     * side. The result is null when that crossing is outside the bounds or, for a point that is not
     * below the bounds, not on the segment, so the caller tries the vertical sides.
     */
    protected Point2d getHorizontalIntersection( GeometricRectangle bounds, Point2d outsidePt, Point2d strictlyInsidePt ) {
        Point2d result = createPoint( 0.0, 0.0 );

        boolean isNorth = isNorth( bounds, outsidePt );

        if ( isNorth ) {
            result.y = bounds.y;
        }
        else {
            result.y = bounds.y + bounds.height;
        }

        result.x = calculateX( outsidePt, strictlyInsidePt, result.y );

        // For the bottom side, an outside point whose y is above the bottom line cannot reach it
        // along the segment, so that crossing is dropped.
        if ( ! bounds.isInside( result ) || ( ! isNorth && ( outsidePt.y < result.y ) ) ) {
            result = null;
        }

        return result;
    }

    /**
     * Picks the left side when the outside point's x is below bounds.x, otherwise the right side,
     * and rejects a crossing only when it falls outside the bounds.
     */
    protected Point2d getVerticalIntersection( GeometricRectangle bounds, Point2d outsidePt, Point2d strictlyInsidePt ) {
        Point2d result = createPoint( 0.0, 0.0 );

        boolean isWest = isWest( bounds, outsidePt );

        if ( isWest ) {
            result.x = bounds.x;
        }
        else {
            result.x = bounds.x + bounds.width;
        }

        result.y = calculateY( outsidePt, strictlyInsidePt, result.x );

        if ( ! bounds.isInside( result ) ) {
            result = null;
        }

        return result;
    }

    @Override
    public void round( Point2d pt ) {
        // Math.round returns a long, which is stored back as a whole-valued double; halves round
        // up, so -2.5 becomes -2.
        pt.x = Math.round( pt.x );
        pt.y = Math.round( pt.y );
    }

    @Override
    public Point2d getIntersectionWithBoundary( GeometricRectangle bounds, Point2d pt1, Point2d pt2 ) {
        Point2d result = null;

        Point2d outsidePt = getOutsidePt( bounds, pt1, pt2 );
        if ( outsidePt != null ) {
            Point2d strictlyInsidePt = getStrictlyInsidePt( bounds, pt1, pt2 );
            if ( strictlyInsidePt != null ) {
                // Take bounds (0,0,10,10), pt1 (20,8) and pt2 (5,2). The bottom side gives x = 25,
                // which is outside the bounds, so it yields null. The right side then gives y = 4,
                // and the result is (10,4).
                result = getHorizontalIntersection( bounds, outsidePt, strictlyInsidePt );

                if ( result == null ) {

                    isWest( bounds, outsidePt );

                    result = getVerticalIntersection( bounds, outsidePt, strictlyInsidePt );

                    if ( result == null ) {
                        LOGGER.info( "Intersection not found!! for: {}, ({})-({})", bounds, pt1, pt2 );
                    }
                }
            }
        }

        return result;
    }
}
