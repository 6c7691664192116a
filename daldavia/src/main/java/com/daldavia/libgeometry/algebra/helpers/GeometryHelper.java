/*
 * Scans triangles pixel by pixel, maps points between two triangles with an affine transform, and
 * tests triangles for containment, overlap and distance to a point. browseTriangle orders the
 * three vertices by row and splits the triangle at the middle vertex. It hands each half to
 * browseTwoEdgesInternal, which walks the clipped rows and columns and passes one reused point to
 * the callback. The mapped browses run that same scan over a target triangle and turn each pixel
 * into a point of the source triangle, either through mapTrianglePt or through an inverse computed
 * once. A shared instance is built at class load, and the constructor's init call sets the two
 * vertex comparators before any browse needs them.
 */
package com.daldavia.libgeometry.algebra.helpers;

import com.daldavia.general.ArrayFunctions;
import com.daldavia.general.comparators.ComparatorFunctions;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;
import com.daldavia.libgeometry.types.Point2d;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.awt.geom.Line2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeometryHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeometryHelper.class);

    /**
     * Shared instance returned by instance(); it is protected and not final, so code in subclasses
     * or in the package can reassign it.
     */
    protected static GeometryHelper INSTANCE = new GeometryHelper();

    protected static final double TOLERANCE = 0.000001;

    public static final Point2d ORIGIN = new Point2d(0, 0);

    protected Comparator<Point2d> TOP_LEFT_COMPARATOR;
    protected Comparator<Point2d> BOTTOM_RIGHT_COMPARATOR;

    public static GeometryHelper instance() {
        return INSTANCE;
    }

    protected GeometryHelper() {
        init();
    }

    /**
     * Builds the comparators from method references on this, so a subclass's overrides of
     * topLeftComparator or bottomRightComparator are the ones used.
     */
    protected void init() {
        TOP_LEFT_COMPARATOR = notNullFirstComparator(this::topLeftComparator);
        BOTTOM_RIGHT_COMPARATOR = notNullFirstComparator(this::bottomRightComparator);
    }

    /**
     * Orders by y first, then by x, using rounded differences, so coordinates closer than half a
     * unit compare as equal; for example, y values 3.2 and 3.4 give toInt(-0.2) = 0, and then the
     * x values decide.
     */
    protected int topLeftComparator(Point2d pt1, Point2d pt2) {
        int result = toInt(pt1.y - pt2.y);
        if (result == 0)
            result = toInt(pt1.x - pt2.x);
        return(result);
    }

    protected int bottomRightComparator(Point2d pt1, Point2d pt2) {
        // Exact reverse of the top-left order, so ties stay ties.
        return(- topLeftComparator(pt1, pt2));
    }

    /**
     * This 0.0001 threshold drives the degeneracy tests below; it does not depend on TOLERANCE.
     */
    public boolean isNearZero(double value) {
        return(abs(value) < 0.0001);
    }

    /**
     * Maps pt from the triangle pt11, pt12, pt13 to the triangle pt21, pt22, pt23 with the affine
     * transform that sends each vertex to its counterpart, rounding the result to whole
     * coordinates.
     */
    public Point2d mapTrianglePt(Point2d pt, Point2d pt11, Point2d pt12, Point2d pt13, Point2d pt21, Point2d pt22, Point2d pt23) {
        Point2d result = null;

        double dx12 = pt12.x - pt11.x;
        double dx13 = pt13.x - pt11.x;
        double dy12 = pt12.y - pt11.y;
        double dy13 = pt13.y - pt11.y;
        double dx22 = pt22.x - pt21.x;
        double dx23 = pt23.x - pt21.x;
        double dy22 = pt22.y - pt21.y;
        double dy23 = pt23.y - pt21.y;

        // Determinant of the source edge vectors; a value near zero means the source triangle is
        // flat and the transform cannot be inverted.
        double det = dx12 * dy13 - dx13 * dy12;

        if(isNearZero(det)) {
            // Flat source: if edge 1-2 has no length in either triangle, edge 1-3 is used instead;
            // if that also collapses, every point maps to pt21, returned as the same object.
            if((isNearZero(dx12) && isNearZero(dy12)) || (isNearZero(dx22) && isNearZero(dy22))) {
                if((isNearZero(dx13) && isNearZero(dy13)) || (isNearZero(dx23) && isNearZero(dy23))) {
                    result = pt21;
                }
                else {
                    result = mapSegmentPt(pt, pt11, pt13, pt21, pt23);

                }
            }
            else {
                // Otherwise edge 1-2 carries the mapping along a line.
                result = mapSegmentPt(pt, pt11, pt12, pt21, pt22);
            }
        }
        else {
            // A, B, C, D form the target edge matrix times the inverse of the source edge matrix.
            // Example: source (0,0),(1,0),(0,1) and target (10,10),(12,10),(10,13) give det 1,
            // A=2, B=0, C=0, D=3, so pt (1,1) maps to (12,13).
            double A = (dx22 * dy13 - dx23 * dy12) / det;
            double B = (dx12 * dx23 - dx13 * dx22) / det;
            double C = (dy22 * dy13 - dy23 * dy12) / det;
            double D = (dx12 * dy23 - dx13 * dy22) / det;

            result = mapPoint(pt, pt11, pt21, A, B, C, D);
        }
        return(result);
    }

    /**
     * Maps pt onto the target segment at the same fraction t it has along the source segment,
     * measured only on the source segment's longer axis. Example: source (0,0)-(4,1) and pt (2,5)
     * give t = 2/4 = 0.5, so target (10,10)-(10,20) yields (10,15).
     */
    protected Point2d mapSegmentPt(Point2d pt, Point2d pt11, Point2d pt12, Point2d pt21, Point2d pt22) {
        double dx12 = pt12.x - pt11.x;
        double dy12 = pt12.y - pt11.y;
        double dx22 = pt22.x - pt21.x;
        double dy22 = pt22.y - pt21.y;
        if(isNearZero(dx12) && isNearZero(dy12)) {
            double d = 0.0;
        }

        double t;
        if(abs(dx12) > abs(dy12))
            t = (pt.x - pt11.x) / dx12;
        else
            t = (pt.y - pt11.y) / dy12;
        return(mapPointOfSegment(pt21, t, dx22, dy22));
    }

    /**
     * Allocates a new point; the five-argument overload writes into the caller's point instead.
     */
    protected Point2d mapPointOfSegment(Point2d pt0, double t, double dx, double dy) {
        Point2d result = createPoint(0, 0);
        mapPointOfSegment(pt0, t, dx, dy, result);
        return(result);
    }

    /**
     * Writes pt0 + t*(dx, dy), rounded, into result; a t outside 0..1 extrapolates beyond the
     * segment.
     */
    protected void mapPointOfSegment(Point2d pt0, double t, double dx, double dy, Point2d result) {
        result.x = toInt(pt0.x + t * dx);
        result.y = toInt(pt0.y + t * dy);
    }

    /**
     * Scans the second triangle and, for each pixel, calls function with the matching point of the
     * first triangle and then the pixel. The vertex lists are swapped when passed on, so
     * mapTrianglePt maps from the second triangle to the first.
     */
    public void browseMappedTriangle(BiConsumer<Point2d, Point2d> function, Point2d pt11, Point2d pt12, Point2d pt13, Point2d pt21, Point2d pt22, Point2d pt23, GeometricRectangle clip) {
        browseTriangle(pt21, pt22, pt23, clip, (pt) -> processMappedTrianglePoint(pt, function, pt21, pt22, pt23, pt11, pt12, pt13));
    }

    /**
     * pt is the scan's shared point and changes before the next call, so function must copy it to
     * keep it.
     */
    protected void processMappedTrianglePoint(Point2d pt, BiConsumer<Point2d, Point2d> function, Point2d pt11, Point2d pt12, Point2d pt13, Point2d pt21, Point2d pt22, Point2d pt23) {
        Point2d mappedPt = mapTrianglePt(pt, pt11, pt12, pt13, pt21, pt22, pt23);
        function.accept(mappedPt, pt);
    }

    /**
     * Same pairing as browseMappedTriangle, but the inverse transform is computed once from the
     * target triangle, and each pixel is mapped back with mapPoint into one reused origPt.
     */
    public void browseMappedTriangleBad(BiConsumer<Point2d, Point2d> function, Point2d pt11, Point2d pt12, Point2d pt13, Point2d pt21, Point2d pt22, Point2d pt23, GeometricRectangle clip) {
        double dx12 = pt12.x - pt11.x;
        double dx13 = pt13.x - pt11.x;
        double dy12 = pt12.y - pt11.y;
        double dy13 = pt13.y - pt11.y;
        double dx22 = pt22.x - pt21.x;
        double dx23 = pt23.x - pt21.x;
        double dy22 = pt22.y - pt21.y;
        double dy23 = pt23.y - pt21.y;

        // Determinant of the target edge vectors, because this variant inverts the target side.
        double det = dx22 * dy23 - dx23 * dy22;

        if(isNearZero(det)) {
            if((isNearZero(dx12) && isNearZero(dy12)) || (isNearZero(dx22) && isNearZero(dy22))) {
                if((isNearZero(dx13) && isNearZero(dy13)) || (isNearZero(dx23) && isNearZero(dy23))) {
                    // Both edges collapse, so a single call pairs pt11 with pt21.
                    function.accept(pt11, pt21);
                }
                else {
                    browseMappedSegment(function, pt11, pt13, pt21, pt23);
                }
            }
            else {
                browseMappedSegment(function, pt11, pt12, pt21, pt22);
            }
        }
        else {
            Point2d origPt = createPoint(0, 0);

            // Source edge matrix times the inverse of the target edge matrix, so offsets from pt21
            // turn into offsets from pt11.
            double A = (dx12*dy23 - dx13*dy22) / det;
            double B = (dx22*dx13 - dx23*dx12) / det;
            double C = (dy12*dy23 - dy13*dy22) / det;
            double D = (dx22*dy13 - dx23*dy12) / det;

            // origPt is shared across all pixels; callbacks must copy either argument to keep it.
            browseTriangle(pt21, pt22, pt23, clip, (pt) -> unmapAndInvoke(function, pt, pt21, pt11, A, B, C, D, origPt));
        }
    }

    /**
     * Walks both segments at the same t values. The axis is chosen by the source segment's larger
     * extent, and the step count is the target segment's span on that axis. Example: a span of 4
     * gives dt 0.25 and five calls, at t = 0, 0.25, 0.5, 0.75 and 1.
     */
    protected void browseMappedSegment(BiConsumer<Point2d, Point2d> function, Point2d pt11, Point2d pt12, Point2d pt21, Point2d pt22) {
        double dx12 = pt12.x - pt11.x;
        double dy12 = pt12.y - pt11.y;
        double dx22 = pt22.x - pt21.x;
        double dy22 = pt22.y - pt21.y;

        Point2d mappedPt = createPoint(0, 0);
        Point2d origPt = createPoint(0, 0);

        if(isNearZero(dx22) && isNearZero(dy22)) {
            function.accept(pt11, pt21);
        }
        // t runs from 0 to 1 in the steps taken along the target segment.
        if(Math.abs(dx12) > Math.abs(dy12)) {
            int steps = toInt(Math.abs(pt21.x - pt22.x));
            double dt = 1.0/steps;

            // t=0 => (pt11, pt21)
            browseSegmentInternal(function, pt11, pt21, dt, dx12, dy12, dx22, dy22, steps, mappedPt, origPt);
        }
        else {
            int steps = toInt(Math.abs(pt21.y - pt22.y));
            double dt = 1.0/steps;

            browseSegmentInternal(function, pt11, pt21, dt, dx12, dy12, dx22, dy22, steps, mappedPt, origPt);
        }
    }

    /**
     * Both points are rewritten at every step and passed in source, target order; t grows by
     * repeated addition, so the last value can differ slightly from 1.
     */
    protected void browseSegmentInternal(BiConsumer<Point2d, Point2d> function, Point2d pt11,
                                                Point2d pt21, double dt, double dx12, double dy12,
                                                double dx22, double dy22, int steps, Point2d mappedPt, Point2d origPt) {
        double t = 0.0;
        for(int ii=0; ii<=steps; ii++) {
            mapPointOfSegment(pt21, t, dx22, dy22, mappedPt);
            mapPointOfSegment(pt11, t, dx12, dy12, origPt);
            function.accept(origPt, mappedPt);
            t += dt;
        }
    }

    protected Point2d createPoint(double xx, double yy) {
        return(GeometryCommonFactory.instance().createPoint2d(xx, yy));
    }

    /**
     * Math.round rounds halves toward positive infinity, so -2.5 becomes -2; a long beyond the int
     * range wraps when narrowed.
     */
    protected int toInt(double value) {
        return ((int)Math.round(value));
    }

    protected Point2d mapPoint(Point2d pt, Point2d pt11, Point2d pt21, double A, double B, double C, double D) {
        return(mapPoint(pt, pt11, pt21, A, B, C, D, createPoint(0, 0)));
    }

    /**
     * Computes pt21 + [A B; C D](pt - pt11), rounded, into result and returns it, so callers can
     * reuse one point for a whole scan.
     */
    protected Point2d mapPoint(Point2d pt, Point2d pt11, Point2d pt21, double A, double B, double C, double D, Point2d result) {
        result.x = toInt(pt21.x + A * (pt.x - pt11.x) + B * (pt.y - pt11.y));
        result.y = toInt(pt21.y + C * (pt.x - pt11.x) + D * (pt.y - pt11.y));
        return(result);
    }

    /**
     * Maps the scanned target pixel back to the source triangle: pt21 is passed as the point
     * subtracted and pt11 as the base added, the reverse of mapTrianglePt's order, and the result
     * is written into the shared origPt.
     */
    protected void unmapAndInvoke(BiConsumer<Point2d, Point2d> function, Point2d mappedPt, Point2d pt21, Point2d pt11, double A, double B, double C, double D, Point2d origPt) {
        Point2d originalTrianglePt = mapPoint(mappedPt, pt21, pt11, A, B, C, D, origPt);
        function.accept(originalTrianglePt, mappedPt);
    }

    public void browseTriangle(Point2d pt1, Point2d pt2, Point2d pt3, GeometricRectangle clip,
                               Consumer<Point2d> function) {
        // protectionIncrement 0 scans the triangle as given.
        browseTriangle(pt1, pt2, pt3, 0, clip, function);
    }

    public void browseTriangle(Point2d pt1, Point2d pt2, Point2d pt3, int protectionIncrement, GeometricRectangle clip,
                                   Consumer<Point2d> function) {
        // One point is created per browse and rewritten for every pixel, so function must copy it
        // to keep it.
        browseTriangle(pt1, pt2, pt3, protectionIncrement, clip, function, createPoint(0, 0));
    }

    protected void log(String controlStr, Object... obj) {
        System.out.println(String.format(controlStr, obj));
    }

    protected int round(double value) {
        return(DoubleFunctions.instance().round(value));
    }

    protected GeometryCommonFactory getDelaunayCommonFactory() {
        return(GeometryCommonFactory.instance());
    }

    public GeometricTriangle createDelaunayTriangle(Point2d pt1, Point2d pt2, Point2d pt3) {
        return (getDelaunayCommonFactory()
                .createDelaunayTriangle(pt1, pt2, pt3, false));
    }

    public GeometricTriangle applyProtectionIncrement(Point2d pt1, Point2d pt2, Point2d pt3, int protectionIncrement) {
        return(applyProtectionIncrement(createDelaunayTriangle(pt1, pt2, pt3), protectionIncrement));
    }

    /**
     * Scales the triangle by 1 + protectionIncrement / R, where R is the largest distance from the
     * incenter to a vertex. Example: a largest squared distance of 100 gives R = 10, and an
     * increment of 2 gives a factor of 1.2. When every vertex lies within one unit of the
     * incenter, the triangle is returned unscaled, which keeps a tiny R from producing a huge
     * factor.
     */
    public GeometricTriangle applyProtectionIncrement(GeometricTriangle result, int protectionIncrement) {
        Point2d inCenter = result.getInCenter();

        double longestSquaredDistance = inCenter.squaredDistance(result.getVertex1());
        double tmp = inCenter.squaredDistance(result.getVertex2());
        if(tmp > longestSquaredDistance)
            longestSquaredDistance = tmp;
        tmp = inCenter.squaredDistance(result.getVertex3());
        if(tmp > longestSquaredDistance)
            longestSquaredDistance = tmp;

        if (longestSquaredDistance > 1) {
            double factorToApply = 1 + protectionIncrement / Math.sqrt(longestSquaredDistance);
            result = result.zoom(factorToApply);
        }
        return (result);
    }

    protected void browseTriangle(Point2d pt1, Point2d pt2, Point2d pt3, int protectionIncrement, GeometricRectangle clip,
                                   Consumer<Point2d> function, Point2d domainPt) {
        // A non-zero increment replaces the vertices with those of the zoomed triangle before the
        // scan; negative increments give factors below 1.
        if(protectionIncrement != 0) {
            GeometricTriangle triangle = applyProtectionIncrement(pt1, pt2, pt3, protectionIncrement);
            pt1 = triangle.getVertex1();
            pt2 = triangle.getVertex2();
            pt3 = triangle.getVertex3();
        }

        Point2d topLeftPt = getTopLeftPoint(pt1, pt2, pt3);
        Point2d bottomRightPt = getBottomRightPoint(pt1, pt2, pt3);
        // The two extremes are appended so they occur twice, leaving the remaining vertex as the
        // first one not repeated.
        Point2d middlePt = getFirstNotRepeated(pt1, pt2, pt3, topLeftPt, bottomRightPt);

        // first we draw the top side
        // the first side of the parallel, from topLeftPt to bottomRightPt
        double slopeInverse1 = getSlopeInverse(topLeftPt, bottomRightPt);
        // to connect first side with middle vertex
        double slopeInverse2 = getSlopeInverse(topLeftPt, middlePt);

        double x1 = topLeftPt.x;
        // When the top and middle vertices share a row, the short edge starts at the middle
        // vertex, so the first row spans the whole flat edge.
        double x2 = (topLeftPt.y - middlePt.y == 0) ? middlePt.x : topLeftPt.x;
        // The (int) cast truncates toward zero, unlike toInt, so fractional vertex rows are cut
        // rather than rounded.
        int fromY = (int) topLeftPt.y;
        int toY = (int) middlePt.y;

        // Upper half: rows from the top vertex through the middle vertex's row, between the long
        // edge and the top-to-middle edge.
        browseTwoEdgesInternal(function, fromY, toY, x1, x2, slopeInverse1, slopeInverse2, domainPt, clip);

        // second side of the parallel, from middlePt to bottomRightPt
        slopeInverse2 = getSlopeInverse(middlePt, bottomRightPt);
        fromY = (int) middlePt.y;
        toY = (int) bottomRightPt.y;

        // The long edge's x is recomputed at the middle row so the lower half continues from where
        // the upper half's long edge reached. The middle row is scanned by both halves, so its
        // pixels can reach function twice.
        x1 = topLeftPt.x + ((fromY - topLeftPt.y) * slopeInverse1);
        x2 = middlePt.x;

        browseTwoEdgesInternal(function, fromY, toY, x1, x2, slopeInverse1, slopeInverse2, domainPt, clip);
    }

    public <CC> CC getFirstNotRepeated(CC... array) {
        return(ArrayFunctions.instance().getFirstNotRepeated(array));
    }

    protected Point2d getTopLeftPoint(Point2d... points) {
        return(chooseBest(TOP_LEFT_COMPARATOR, points));
    }

    protected Point2d getBottomRightPoint(Point2d... points) {
        return(chooseBest(BOTTOM_RIGHT_COMPARATOR, points));
    }

    protected Point2d chooseBest(Comparator<Point2d> selector, Point2d... points) {
        return(ArrayFunctions.instance().chooseBest(selector, points));
    }

    public <CC> Comparator<CC> notNullFirstComparator(Comparator<CC> comparator) {
        return(ComparatorFunctions.instance().notNullFirstComparator(comparator));
    }

    protected int sgn(double value) {
        return(DoubleFunctions.instance().sgn(value));
    }

    /**
     * Returns the x change per row. For rows that differ by less than 0.0001, it returns the sign
     * of the x change (-1, 0 or 1) instead of dividing. Example: (0,5) to (4,7) gives 4/2 = 2.
     */
    protected double getSlopeInverse(Point2d pt1, Point2d pt2) {
        double dy = pt2.y - pt1.y;
        double result = sgn(pt2.x - pt1.x);
        if(! isNearZero(dy))
            result = (pt2.x - pt1.x) / dy;
        return(result);
    }

    protected int maxInt(double value1, double value2) {
        return(DoubleFunctions.instance().maxInt(value1, value2));
    }

    protected int minInt(double value1, double value2) {
        return(DoubleFunctions.instance().minInt(value1, value2));
    }

    /**
     * Edge positions are computed from fromY, not from the clipped start, so clipping does not
     * shift the edges. Clip bounds are inclusive up to the last pixel, clip.y + clip.height - 1 and
     * clip.x + clip.width - 1.
     */
    protected void browseTwoEdgesInternal(Consumer<Point2d> function, int fromY, int toY, double iniX1, double iniX2, double slopeInverse1, double slopeInverse2, Point2d domainPt,
                                          GeometricRectangle clip) {
        double x1 = iniX1;
        double x2 = iniX2;

        int clippedFromY = fromY;
        int clippedToY = toY;

        if (clip != null) {
            // If the rows lie wholly outside the clip, the start ends up past the end, and the row
            // loop runs zero times.
            clippedFromY = maxInt(fromY, clip.y);
            clippedToY = minInt(toY, clip.y + clip.height - 1);
        }

        for (int yy = clippedFromY; yy <= clippedToY; yy++) {
            // Edge x values are recomputed from the start row each time, not accumulated. Example:
            // iniX1 0 with slope 2 and iniX2 10 with slope -1 give x1 = 6 and x2 = 7 three rows
            // down, so pixels 6 and 7 are visited.
            x1 = iniX1 + (yy - fromY) * slopeInverse1;
            x2 = iniX2 + (yy - fromY) * slopeInverse2;

            // min and max let either edge be the left one.
            int fromX = toInt(Math.min(x1, x2));
            int toX = toInt(Math.max(x1, x2));

            if(clip != null) {
                fromX = maxInt(fromX, clip.x);
                toX = minInt(toX, clip.x + clip.width - 1);
            }

            for (int xx = fromX; xx <= toX; xx++) {
                // domainPt is overwritten for every pixel, so the callback sees the same object
                // each time.
                domainPt.x = xx;
                domainPt.y = yy;
                function.accept(domainPt);
            }
        }
    }


    public double abs(double dd) {
        return(DoubleFunctions.instance().abs(dd));
    }

    /**
     * Returns initialValue itself when it lies inside bounds; otherwise returns a copy clamped to
     * the last pixel inside bounds, leaving the original untouched.
     */
    public Point2d intAndBound(Point2d initialValue, GeometricRectangle bounds) {
        Point2d result = initialValue;
        if(!bounds.isInside(initialValue)) {
            result = boundSame(result.createCopy(), bounds);
        }
        return(result);
    }

    protected double limit(double value, double lower, double upper) {
        return(DoubleFunctions.instance().limit(value, lower, upper));
    }

    /**
     * Clamps result in place to x..x+width-1 and y..y+height-1; a null point or null bounds
     * returns result unchanged.
     */
    public Point2d boundSame(Point2d result, GeometricRectangle bounds) {
        if((bounds != null) && (result != null)) {
            result.x = limit(result.x, bounds.x, bounds.x + bounds.width - 1) ;
            result.y = limit(result.y, bounds.y, bounds.y + bounds.height - 1);
        }
        return(result);
    }

    /**
     * Copies vertex 1 and overwrites its coordinates, so any other fields come from vertex 1. Each
     * sum is rounded first and then divided with integer division, which truncates: x values 1, 2
     * and 2 sum to 5 and give 1.
     */
    public Point2d barycenter(GeometricTriangle triangle) {
        Point2d result = triangle.getVertex1().createCopy();

        result.x = toInt(triangle.getVertex1().x + triangle.getVertex2().x + triangle.getVertex3().x) / 3;
        result.y = toInt(triangle.getVertex1().y + triangle.getVertex2().y + triangle.getVertex3().y) / 3;

        return(result);
    }

    /**
     * Stops at the first point found inside; an empty pts array gives false.
     */
    public boolean isAnyInside(GeometricTriangle triangle, Point2d... pts) {
        return(Arrays.stream(pts)
                .anyMatch(pt -> isInside(pt, triangle.getVertex1(), triangle.getVertex2(), triangle.getVertex3())));
    }

    protected VectorFunctions getVectorFunctions() {
        return(VectorFunctions.instance());
    }

    protected boolean isInside(Point2d pt, Point2d a, Point2d b, Point2d c) {
        return(getVectorFunctions().isInside(pt, a, b, c));
    }

    /**
     * Visits edges 1-2, 2-3 and 3-1, stopping at the first false. Returns true only when all three
     * calls return true, and returns false for a null triangle without calling visitor.
     */
    public boolean browseEdges(GeometricTriangle triangle, BiFunction<Point2d, Point2d, Boolean> visitor) {
        boolean result = false;

        if(triangle != null)
            result = visitor.apply(triangle.getVertex1(), triangle.getVertex2())
                    && visitor.apply(triangle.getVertex2(), triangle.getVertex3())
                    && visitor.apply(triangle.getVertex3(), triangle.getVertex1());
        return(result);
    }

    /**
     * Vertex containment misses triangles that cross without either having a vertex inside the
     * other, as two triangles forming a six-pointed star do, so edge crossings are checked next.
     */
    public boolean overlap(GeometricTriangle t1, GeometricTriangle t2) {
        boolean result = isAnyInside(t1, t2.getVertex1(), t2.getVertex2(), t2.getVertex3())
                || isAnyInside(t2, t1.getVertex1(), t1.getVertex2(), t1.getVertex3());

        // lets see the secants in case none of the vertexes is inside the other triangle.
        if(! result) {
            // browseEdges is true only when no edge of t1 meets t2's boundary; negating it gives
            // true when at least one does.
            result = ! browseEdges(t1, (pt1, pt2) -> ! edgeIntersectsTriangleBoundary(t2, pt1, pt2));
        }
        return (result);
    }

    /**
     * True when the segment meets any of the triangle's three edges, found by the same double
     * negation over browseEdges.
     */
    public boolean edgeIntersectsTriangleBoundary(GeometricTriangle triangle, Point2d edgePt1, Point2d edgePt2) {
        return((! browseEdges(triangle, (pt1, pt2) -> ! edgesIntersect(pt1, pt2, edgePt1, edgePt2))));
    }

    /**
     * Line2D.linesIntersect tests finite segments and counts touching endpoints and collinear
     * overlap as intersections.
     */
    public boolean edgesIntersect(Point2d pt11, Point2d pt12, Point2d pt21, Point2d pt22) {
        return(Line2D.linesIntersect(
                pt11.x, pt11.y, pt12.x, pt12.y,
                pt21.x, pt21.y, pt22.x, pt22.y));
    }

    protected boolean areNear(Point2d pt1, Point2d pt2) {
        return(isNearZero(pt1.x - pt2.x)
                && isNearZero(pt1.y - pt2.y));
    }

    /**
     * Measures to the segment, not to an infinite line, because param is clamped to the endpoints.
     * Example: segment (0,0)-(10,0) and pt (15,3) give param 1.5, so the nearest point is (10,0)
     * and the result is 5*5 + 3*3 = 34.
     */
    public double getSquaredDistanceBetweenLineAndPoint(Point2d pt1, Point2d pt2, Point2d pt) {
        double result = 0;

        // Endpoints within 0.0001 on both axes are treated as a single point.
        if(areNear(pt1, pt2)) {
            result = pt.squaredDistance(pt1);
        }
        else {
            double A = pt.x - pt1.x;
            double B = pt.y - pt1.y;
            double C = pt2.x - pt1.x;
            double D = pt2.y - pt1.y;

            double dot = A * C + B * D;
            double len_sq = C * C + D * D;
            double param = -1;
            if (len_sq != 0) //in case of 0 length line
                param = dot / len_sq;

            double xx, yy;

            if (param < 0) {
                xx = pt1.x;
                yy = pt1.y;
            } else if (param > 1) {
                xx = pt2.x;
                yy = pt2.y;
            } else {
                xx = pt1.x + param * C;
                yy = pt1.y + param * D;
            }

            double dx = pt.x - xx;
            double dy = pt.y - yy;
            result = dx * dx + dy * dy;
        }
        return(result);
    }

    /**
     * Like boundSame but never modifies pt: returns pt itself when rectangle is null or already
     * contains it, otherwise a clamped copy.
     */
    public Point2d limit( Point2d pt, GeometricRectangle rectangle) {
        Point2d result = pt;
        if( rectangle != null && ! rectangle.isInside(result)) {
            result = pt.createCopy();
            result.x = limit(result.x, rectangle.x, rectangle.x + rectangle.width - 1);
            result.y = limit(result.y, rectangle.y, rectangle.y + rectangle.height - 1);
        }
        return(result);
    }
}
