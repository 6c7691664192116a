/*
 * Tests the quad-edge Delaunay subdivision inside a 100 by 100 rectangle. Sites are inserted one
 * by one with InsertSite, and triangles are read back through DelaunayTriangleBrowser.
 * checkDelaunay then verifies that the areas sum to the rectangle and that no vertex lies inside
 * any circumcircle. The tests cover rejecting a duplicate, undoing the last insertion, a point on
 * an edge and on the border, locating the triangle around a point, and browsing the edges of 4000
 * random points. Each test must finish within 30 seconds.
 */
package com.daldavia.delaunay.triangulation.quadedge;

import com.daldavia.delaunay.triangulation.quadedge.builder.impl.QuadEdgeDelaunayBuilderImpl;
import com.daldavia.delaunay.triangulation.quadedge.helpers.DelaunayTriangleBrowser;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class DelaunayTriangulationTest {
    static final QuadEdgeDelaunayBuilderImpl BUILDER = QuadEdgeDelaunayBuilderImpl.instance();
    static final GeometricRectangle BOUNDS = BUILDER.createRectangle(0, 0, 100, 100);
    /**
     * Eight distinct interior points; with the four corners the triangulation has 12 vertices.
     */
    static final double[][] POINTS = {{20, 30}, {70, 20}, {50, 52}, {31, 80}, {83, 74}, {9, 61}, {60, 90}, {45, 12}};

    static DelaunaySubdivision triangulate(double[][] points) {
        // Starts from the rectangle alone, its four corners split into two triangles, as
        // pointOnAnEdgeSplitsItsTriangles checks.
        DelaunaySubdivision result = BUILDER.createDelaunaySubdivisionBetter(BOUNDS);
        for (double[] p : points)
            assertTrue(result.InsertSite(BUILDER.createPoint(p[0], p[1])));
        return result;
    }

    static List<GeometricTriangle> triangles(DelaunaySubdivision sub) {
        return DelaunayTriangleBrowser.instance().getTriangles(sub, BOUNDS);
    }

    static double area(GeometricTriangle t) {
        Point2d a = t.getVertex1(), b = t.getVertex2(), c = t.getVertex3();
        // Signed area from the cross product: positive for counter-clockwise vertices, negative
        // for clockwise, zero for collinear. Example: (0,0), (10,0), (0,10) gives (10*10 - 0*0)/2
        // = 50.
        return ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) / 2.0;
    }

    /**
     * Empty circumcircles, and the triangles tile the rectangle (corners at 0 and 99). A border
     * point leaves a flat sliver along its side, which has no circumcircle.
     */
    static Set<Point2d> checkDelaunay(List<GeometricTriangle> triangles) {
        Set<Point2d> vertices = new HashSet<>();
        double total = 0.0;
        for (GeometricTriangle t : triangles) {
            vertices.addAll(List.of(t.getVertex1(), t.getVertex2(), t.getVertex3()));
            total += Math.abs(area(t));
        }
        // With corners at 0 and 99, each side is 99 long, so the absolute areas must add up to
        // 99*99 = 9801.
        assertEquals(99.0 * 99.0, total, 1e-6);
        for (GeometricTriangle t : triangles) {
            Point2d a = t.getVertex1(), b = t.getVertex2(), c = t.getVertex3();
            // A zero-area triangle would make d zero and the circumcentre undefined.
            if (area(t) == 0.0)
                continue;
            // Circumcentre from the determinant formula; d is four times the signed area. Example:
            // (0,0), (10,0), (0,10) gives d = 200, ux = 1000/200 = 5 and uy = 5, a centre of
            // (5,5).
            double d = 2 * (a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y));
            double ux = ((a.x * a.x + a.y * a.y) * (b.y - c.y) + (b.x * b.x + b.y * b.y) * (c.y - a.y) + (c.x * c.x + c.y * c.y) * (a.y - b.y)) / d;
            double uy = ((a.x * a.x + a.y * a.y) * (c.x - b.x) + (b.x * b.x + b.y * b.y) * (a.x - c.x) + (c.x * c.x + c.y * c.y) * (b.x - a.x)) / d;
            Point2d center = new Point2d(ux, uy);
            double r2 = center.squaredDistance(a);
            for (Point2d v : vertices)
                assertFalse(center.squaredDistance(v) < r2 - 1e-6, v + " inside the circumcircle of " + t);
        }
        return vertices;
    }

    @Test
    void triangulationIsDelaunayAndCoversThePoints() {
        DelaunaySubdivision sub = triangulate(POINTS);
        Set<Point2d> vertices = checkDelaunay(triangles(sub));
        // No flat triangles here, since none of the points is on the border.
        assertTrue(triangles(sub).stream().allMatch(t -> area(t) > 0.0));
        for (double[] p : POINTS)
            assertTrue(vertices.contains(new Point2d(p[0], p[1])));
        // The eight points plus the four corners.
        assertEquals(POINTS.length + 4, vertices.size());
        // A triangulation of V vertices whose hull has 4 corners has 2V - 4 - 2 triangles: 2*12 -
        // 6 = 18.
        assertEquals(2 * (POINTS.length + 4) - 4 - 2, triangles(sub).size());
        // an existing vertex is rejected
        assertFalse(sub.InsertSite(BUILDER.createPoint(50, 52)));
    }

    @Test
    void revertLastInsertionRestoresTheTriangulation() {
        DelaunaySubdivision sub = triangulate(POINTS);
        List<GeometricTriangle> before = triangles(sub);
        assertTrue(sub.InsertSite(BUILDER.createPoint(55, 40)));
        // The new site must change the triangles; otherwise the later equality would prove nothing
        // about the revert.
        assertNotEquals(before, triangles(sub));
        assertTrue(sub.canRevert());
        sub.revertLastInsertion();
        // Only one insertion can be undone, so canRevert is false afterwards.
        assertFalse(sub.canRevert());
        // List equality also needs the browser to return the same triangles in the same order,
        // each with its vertices in the same order.
        assertEquals(before, triangles(sub));
        // still usable after the undo
        assertTrue(sub.InsertSite(BUILDER.createPoint(25, 45)));
        checkDelaunay(triangles(sub));
    }

    @Test
    void pointOnAnEdgeSplitsItsTriangles() {
        DelaunaySubdivision sub = BUILDER.createDelaunaySubdivisionBetter(BOUNDS);
        // The two starting triangles share a diagonal, and (40,40) lies on the one from (0,0) to
        // (99,99).
        assertEquals(2, triangles(sub).size());
        Point2d onDiagonal = BUILDER.createPoint(40, 40);
        assertTrue(sub.InsertSite(onDiagonal));
        List<GeometricTriangle> split = triangles(sub);
        // Splitting the shared edge turns each of its two triangles into two, and all four touch
        // the new point.
        assertEquals(4, split.size());
        checkDelaunay(split);
        for (GeometricTriangle t : split)
            assertTrue(List.of(t.getVertex1(), t.getVertex2(), t.getVertex3()).contains(onDiagonal));
        sub.revertLastInsertion();
        assertEquals(2, triangles(sub).size());

        // a point on the border is nudged inside while inserting and reported where it was put
        Point2d onBorder = BUILDER.createPoint(0, 70);
        // contains compares by value, so the check below holds for whatever coordinates the
        // insertion leaves in this object.
        assertTrue(sub.InsertSite(onBorder));
        assertTrue(checkDelaunay(triangles(sub)).contains(onBorder));
        // The count of four includes the flat sliver left along the left side, which checkDelaunay
        // skips.
        assertEquals(4, triangles(sub).size());
    }

    @Test
    void theTriangleFoundAroundAPointIsATriangleOfTheTriangulation() {
        DelaunaySubdivision sub = triangulate(POINTS);
        Set<Set<Point2d>> faces = triangles(sub).stream()
                .map(t -> Set.of(t.getVertex1(), t.getVertex2(), t.getVertex3())).collect(Collectors.toSet());
        for (int x = 3; x < 99; x += 6)
            for (int y = 3; y < 99; y += 6) {
                // Samples points from 3.5 to 93.5 in steps of 6. Comparing vertex sets makes the
                // order LocateTriangle returns irrelevant.
                List<Point2d> found = sub.LocateTriangle(new Point2d(x + 0.5, y + 0.5));
                assertTrue(faces.contains(Set.copyOf(found)), x + ", " + y + ": " + found);
            }
    }

    @Test
    void theEdgesOfThousandsOfPointsAreBrowsed() {
        GeometricRectangle bounds = BUILDER.createRectangle(0, 0, 2000, 2000);
        DelaunaySubdivision sub = BUILDER.createDelaunaySubdivisionBetter(bounds);
        // A fixed seed, so every run inserts the same points.
        Random random = new Random(7);
        int inserted = 0;
        while (inserted < 4000)
            if (sub.InsertSite(BUILDER.createPoint(1 + random.nextInt(1998), 1 + random.nextInt(1998))))
                inserted++;
        Set<Point2d> ends = new HashSet<>();
        BUILDER.browseEdges(sub, bounds, (a, b) -> { ends.add(a); ends.add(b); });
        // Every inserted point and the four corners must be an end of some edge; the set ignores
        // the many repeats of each shared vertex.
        assertEquals(inserted + 4, ends.size());
    }
}
