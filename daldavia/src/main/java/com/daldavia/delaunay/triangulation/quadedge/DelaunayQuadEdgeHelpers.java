/*
 * Geometric predicates for a quad-edge Delaunay triangulation: orientation by signed area, the
 * in-circle test, which side of an edge a point lies on, whether a point lies on an edge, and
 * whether a point lies in an angular sector. A single shared instance is reached through
 * instance(), and DelaunaySubdivision forwards its own predicates to it. The near-zero tolerance
 * used by OnEdge comes from GeometryHelper.
 */
package com.daldavia.delaunay.triangulation.quadedge;

import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.types.Point2d;

public class DelaunayQuadEdgeHelpers {
    protected static DelaunayQuadEdgeHelpers INSTANCE = new DelaunayQuadEdgeHelpers();

    public static DelaunayQuadEdgeHelpers instance() {
        return INSTANCE;
    }

    /**
     * Twice the signed area of a, b, c, from the cross product of (b - a) and (c - a); for example
     * a=(0,0), b=(1,0), c=(0,1) gives 1*1 - 0*0 = 1, and swapping b and c gives -1.
     */
    public double TriArea(Point2d a, Point2d b, Point2d c)
    {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }
    
    /**
     * Each point's squared norm is weighted by the signed area of the other three, with
     * alternating signs; when a, b, c have positive TriArea, a positive sum puts d strictly inside
     * their circumcircle, and four points on one circle give 0, which returns false.
     */
    public boolean InCircle(Point2d a, Point2d b, Point2d c, Point2d d)
    {
        return (((a.x*a.x + a.y*a.y) * TriArea(b, c, d) - (b.x*b.x + b.y*b.y) * TriArea(a, c, d)
                  + (c.x*c.x + c.y*c.y) * TriArea(a, b, d) - (d.x*d.x + d.y*d.y) * TriArea(a, b, c)) > 0.0);
    }
        
    public boolean ccw(Point2d a, Point2d b, Point2d c)
    {
        return TriArea(a, b, c) > 0.0;
    }
        
    /**
     * Uses a strict test, so a point exactly on the edge's line counts as neither right nor left.
     */
    public boolean RightOf(Point2d x, Edge e)
    {
        return ccw(x, e.Dest2d(), e.Org2d());
    }

    public boolean LeftOf(Point2d x, Edge e)
    {
        return ccw(x, e.Org2d(), e.Dest2d());
    }

    /**
     * Accepts a point within tolerance of either endpoint, rejects a point farther from either
     * endpoint than the edge is long, and otherwise requires a near-zero distance to the edge's
     * line.
     */
    public boolean OnEdge(Point2d x, Edge e)
    {
        boolean result;
        double t1, t2, t3;
        t1 = x.squaredDistance(e.Org2d());
        t2 = x.squaredDistance(e.Dest2d());
        if (isNearZero(t1) || isNearZero(t2))
                result = true;
        else
        {
                t3 = e.Org2d().squaredDistance(e.Dest2d());

                // Squared lengths are compared, so no roots are needed; edge (0,0)-(4,0) and
                // x=(6,0) give t1=36 > t3=16, so a point beyond an end of the segment on the same
                // line is rejected here.
                if (t1 > t3 || t2 > t3)
                        result = false;
                else
                {
                        result = isNearZero(getDistanceBetweenSegmentAndPoint(e.Org2d(), e.Dest2d(), x));
                }
        }

        return result;
    }
    
    protected boolean isNearZero(double value) {
        return getGeometryHelper().isNearZero(value);
    }
    
    protected GeometryHelper getGeometryHelper() {
        return GeometryHelper.instance();
    }
    
    /**
     * Delegates to the helper's squared line-to-point distance; OnEdge's length check is what
     * restricts the test to the segment.
     */
    public double getDistanceBetweenSegmentAndPoint(Point2d pt1, Point2d pt2, Point2d pt) {
        return getGeometryHelper().getSquaredDistanceBetweenLineAndPoint(pt1, pt2, pt);
    }    

    public boolean isInsideSector(Point2d vertex, Point2d firstClockWise, Point2d secondClockWise, Point2d pt) {
        // Both bounds are inclusive. Clockwise as seen on screen, where y grows downward, is the
        // Onext order: pt must lie from firstClockWise on, up to secondClockWise.
        return TriArea(vertex, firstClockWise, pt) >= 0.0 &&
                TriArea(vertex, pt, secondClockWise) >= 0.0;
    }

}
