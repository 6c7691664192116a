/*
 * Maps points through a piecewise-affine control mesh. map searches the triangles in order for one
 * whose vertices under the origin name contain the point, then maps the point into the same
 * triangle under the destination name. createIdealNormalizedIndexedVerticesMap builds such a mesh
 * from the four frame corners, pairing them with an axis-aligned rectangle. Vertices are read
 * through getPoint, which turns any missing entry into null.
 */
package com.daldavia.applications.libmorphing.mapper;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.DynamicMultimapVertexWithIndex;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control.IndexedVerticesMap;
import com.daldavia.libgeometry.algebra.helpers.GeometryHelper;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.UnaryOperator;

/**
 * Maps points between two named vertex sets of a control mesh, triangle by triangle.
 */
public class ControlMeshMapper
{
    protected static ControlMeshMapper INSTANCE = new ControlMeshMapper();

    protected static final double EPSILON = 1e-9;

    public static ControlMeshMapper instance() {
        return INSTANCE;
    }

    public Point2d map(Point2d originPt, UnaryOperator<Point2d> limiter, IndexedVerticesMap vertices,
                       String originName, String destName, int[][] triangles) {
        // Allocates a fresh three-point scratch array on each call, for callers that do not need
        // the origin triangle.
        return map(originPt, limiter, vertices, originName, destName, triangles, new Point2d[3]);
    }

    /**
     * Finds the triangle whose originName vertices contain originPt and maps it onto the same
     * triangle under destName. Null when no triangle contains it. tmpOriginTriangle receives the
     * origin triangle.
     */
    public Point2d map(Point2d originPt, UnaryOperator<Point2d> limiter, IndexedVerticesMap vertices,
                       String originName, String destName, int[][] triangles, Point2d[] tmpOriginTriangle) {
        if (originPt == null || vertices == null || triangles == null)
            return null;
        // The first containing triangle wins. Because borders count as inside, a point on an edge
        // shared by two triangles is mapped by whichever triangle comes first in the array.
        for (int[] triangle : triangles) {
            if (triangle == null)
                continue;
            for (int i = 0; i < 3; i++)
                tmpOriginTriangle[i] = getPoint(vertices, triangle[i], originName);
            if (tmpOriginTriangle[0] != null && tmpOriginTriangle[1] != null && tmpOriginTriangle[2] != null && isInside(originPt, tmpOriginTriangle[0], tmpOriginTriangle[1], tmpOriginTriangle[2])) {
                Point2d d1 = getPoint(vertices, triangle[0], destName);
                Point2d d2 = getPoint(vertices, triangle[1], destName);
                Point2d d3 = getPoint(vertices, triangle[2], destName);
                // A triangle that lacks any destination vertex is skipped and the search goes on,
                // so a later triangle may still match.
                if (d1 == null || d2 == null || d3 == null)
                    continue;
                Point2d result = GeometryHelper.instance().mapTrianglePt(originPt, tmpOriginTriangle[0], tmpOriginTriangle[1], tmpOriginTriangle[2], d1, d2, d3);
                // The limiter only sees the mapped point, never the input.
                return (limiter == null) ? result : limiter.apply(result);
            }
        }
        return null;
    }

    /**
     * Fills result with the four frame corners (0 upper-left, 1 lower-left, 2 lower-right,
     * 3 upper-right): under idealName the ideal frame corners 68, 71, 74 and 77, under
     * normalizedName an axis-aligned integer rectangle of the same width and height. The two
     * triangles of that quad go to trianglesResult[0..1].
     */
    public void createIdealNormalizedIndexedVerticesMap(IndexedVerticesMap ideal80, String idealName, String normalizedName,
                                                        int[][] trianglesResult, IndexedVerticesMap result,
                                                        GeometricRectangle bounds) {
        int[] corners = { 68, 71, 74, 77 };
        Point2d[] ideal = new Point2d[4];
        for (int i = 0; i < 4; i++)
            ideal[i] = getPoint(ideal80, corners[i], idealName);

        // All four ideal corners must be present under idealName, since they are used here without
        // a null check. Width is the longer of the top and bottom edges, and height the longer of
        // the left and right edges, both rounded. Corners (10,20),(10,120),(210,120),(210,20) give
        // width 200 and height 100.
        double width = Math.round(Math.max(ideal[0].subtract(ideal[3]).norm(), ideal[1].subtract(ideal[2]).norm()));
        double height = Math.round(Math.max(ideal[0].subtract(ideal[1]).norm(), ideal[3].subtract(ideal[2]).norm()));
        Point2d[] normalized = { new Point2d(0, 0), new Point2d(0, height), new Point2d(width, height), new Point2d(width, 0) };

        result.addMapByName(idealName);
        result.addMapByName(normalizedName);
        for (int i = 0; i < 4; i++) {
            result.set(idealName, i, createVertexModel(ideal[i]));
            result.set(normalizedName, i, createVertexModel(normalized[i]));
        }
        // Both triangles share the diagonal from corner 0 to corner 2. Their indices refer to
        // positions 0 to 3 in result, not to the 80-point map.
        trianglesResult[0] = new int[] { 0, 1, 2 };
        trianglesResult[1] = new int[] { 0, 2, 3 };
    }

    /**
     * Sets only the point, with no normalized point.
     */
    protected VertexModel createVertexModel(Point2d pt) {
        VertexModel result = new VertexModel();
        result.setPoint(pt);
        return result;
    }

    protected Point2d getPoint(IndexedVerticesMap vertices, int index, String name) {
        DynamicMultimapVertexWithIndex elem = vertices.get(index);
        VertexModel vm = (elem == null) ? null : elem.get(name);
        return (vm == null) ? null : vm.getPoint();
    }

    /**
     * The border counts as inside.
     */
    protected boolean isInside(Point2d pt, Point2d a, Point2d b, Point2d c) {
        double d1 = cross(pt, a, b);
        double d2 = cross(pt, b, c);
        double d3 = cross(pt, c, a);
        // A point is inside when the three signs do not disagree, which accepts either winding;
        // values within EPSILON of zero count as neither sign. For a (0,0), b (2,0), c (0,2), the
        // point (1,1) gives 2, 0 and 2, so it lies on the border and counts as inside.
        boolean hasNeg = (d1 < -EPSILON) || (d2 < -EPSILON) || (d3 < -EPSILON);
        boolean hasPos = (d1 > EPSILON) || (d2 > EPSILON) || (d3 > EPSILON);
        return !(hasNeg && hasPos);
    }

    protected double cross(Point2d p, Point2d a, Point2d b) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
    }
}
