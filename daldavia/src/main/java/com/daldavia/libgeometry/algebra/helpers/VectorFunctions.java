/*
 * Vector and point helpers for 2D geometry on Point2d. TriArea's signed area drives the
 * orientation tests that place a point inside a triangle or an angular region, strictly or within
 * a tolerance. The other methods scale, normalize, sum, average, rotate and project vectors, and
 * intersect two lines by solving a 2x2 system with Cramer's rule. Rounding, sign, limit and
 * closeness checks are handed to the shared DoubleFunctions and GeometryHelper instances. Most
 * methods build their result from createCopy of an input and then overwrite its coordinates, so
 * the inputs stay unchanged.
 */
package com.daldavia.libgeometry.algebra.helpers;

import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.general.number.IntegerFunctions;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorFunctions
{
    private static final Logger LOGGER = LoggerFactory.getLogger(VectorFunctions.class);

    protected static VectorFunctions INSTANCE = new VectorFunctions();
    /**
     * Default tolerance of 1e-6, used by the two-argument isClose and by the shorter
     * isApproximatelyInsideHalfSpace.
     */
    protected static final double TOLERANCE = 1D / 1000000D;

    public static final Point2d ORIGIN = new Point2d( 0, 0 );

    public static VectorFunctions instance() {
        return INSTANCE;
    }

    protected GeometryHelper getGeometryHelper() {
        return GeometryHelper.instance();
    }

    protected boolean isNearZero( double value ) {
        return getGeometryHelper().isNearZero(value);
    }

    protected int toInt( double value ) {
        return (int) Math.round(value);
    }

    protected int round( double value ) {
        return DoubleFunctions.instance().round(value);
    }

    protected int sgn( double value ) {
        return DoubleFunctions.instance().sgn(value);
    }

    public double abs( double dd ) {
        return DoubleFunctions.instance().abs(dd);
    }

    protected boolean triAreaMatches(Point2d a, Point2d b, Point2d c, double sgn) {
        // Accepts a sub-area sign equal to the reference sign or zero. With a reference sign of 1,
        // a sign of 1 gives 0 <= 1 and a sign of 0 gives 1 <= 1, both accepted, while -1 gives 2 >
        // 1 and is rejected. This lets points lying on an edge count as inside.
        return abs( sgn( TriArea(a, b, c) ) - sgn ) <= abs(sgn);
    }

    /**
     * Returns true if the point pt lies strictly inside the angular region with
     * vertex a spanned by b and c. If a, b and c are collinear, false is returned.
     * @param pt
     * @param a
     * @param b
     * @param c
     * @return
     */
    public boolean isStrictlyInsideHalfSpace(Point2d pt, Point2d a, Point2d b, Point2d c) {
        boolean result = false;
        // The orientation of a, b, c decides which side of each ray counts as inside, so clockwise
        // and counterclockwise input both work.
        double sgn = sgn( TriArea(a, b, c) );

        if( !isClose( sgn, 0.0F ) ) {
            double sgn1 = sgn( TriArea(a, b, pt) );
            double sgn2 = sgn( TriArea(a, pt, c) );
            // The first check requires pt to be on the same side of line ab as c, and the second
            // on the same side of line ac as b. A point exactly on either ray has sign 0 and is
            // rejected.
            result = ((sgn1 == sgn) && (sgn2 == sgn));
        }

        return result;
    }

    public boolean isApproximatelyInsideHalfSpace(Point2d pt, Point2d a, Point2d b, Point2d c) {
        return isApproximatelyInsideHalfSpace(pt, a, b, c, TOLERANCE);
    }

    public boolean isApproximatelyInsideHalfSpace(Point2d pt, Point2d a, Point2d b, Point2d c, double tolerance) {
        boolean result = false;
        double sgn = sgn( TriArea(a, b, c) );

        if( !isClose( sgn, 0.0F ) ) {
            double sgn1 = sgn( TriArea(a, b, pt) );
            double sgn2 = sgn( TriArea(a, pt, c) );
            // A zero or opposite sign is forgiven when pt's squared distance to line ab (or ac) is
            // within tolerance. The tolerance therefore applies to a squared length.
            result = ((sgn1 == sgn) || isClose(a, b, pt, tolerance) ) &&
                    ((sgn2 == sgn) || isClose(a, c, pt, tolerance)) ;
        }

        return result;
    }

    public boolean isClose( Point2d a, Point2d b, Point2d pt, double tolerance ) {
        return isClose( getSquaredDistanceBetweenLineAndPoint( a, b, pt ), 0.0F, tolerance );
    }

    protected double getSquaredDistanceBetweenLineAndPoint( Point2d pt1, Point2d pt2, Point2d pt ) {
        return getGeometryHelper().getSquaredDistanceBetweenLineAndPoint( pt1, pt2, pt );
    }

    public boolean isInside(Point2d pt, Point2d a, Point2d b, Point2d c) {
        double sgn = sgn( TriArea(a, b, c) );

        // Each sub-triangle keeps the edge order of a, b, c with pt in place of the opposite
        // vertex. Its sign must therefore match the whole triangle's sign, or be zero on that
        // edge.
        return triAreaMatches( a, pt, c, sgn )
            && triAreaMatches( c, pt, b, sgn )
            && triAreaMatches( b, pt, a, sgn );
    }

    public boolean isApproximatelyInside(Point2d pt, Point2d a, Point2d b, Point2d c,
                                                                double tolerance) {
        // Short-circuits on the exact test, then accepts points whose squared distance to any edge
        // line is within tolerance.
        return isInside( pt, a, b, c ) || isClose( a, b, pt, tolerance ) ||
                                          isClose( a, c, pt, tolerance ) ||
                                          isClose( b, c, pt, tolerance );
    }

    public double TriArea(Point2d a, Point2d b, Point2d c) {
        // Cross product of b-a and c-a, which is twice the signed area of the triangle. For
        // a=(0,0), b=(1,0), c=(0,1) it gives 1*1 - 0*0 = 1, positive for counterclockwise order
        // with the y axis pointing up.
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    protected double zoom( double value, double zoomFactor )
    {
        return value * zoomFactor;
    }

    protected double limit( double value, double lower, double upper )
    {
        return DoubleFunctions.instance().limit(value, lower, upper);
    }

    protected Point2d zoom( Point2d pt, double zoomfactor )
    {
        return zoom( pt, zoomfactor, this::zoom );
    }

    protected int zoomToInt( double value, double zoomFactor )
    {
        return IntegerFunctions.zoomValueRound( value, zoomFactor );
    }

    protected Point2d zoomToInt( Point2d pt, double zoomfactor )
    {
        // Each coordinate is scaled and rounded through IntegerFunctions, then stored back as a
        // double.
        return zoom( pt, zoomfactor, this::zoomToInt );
    }

    protected Point2d zoom( Point2d pt, double zoomfactor, BiFunction<Double, Double, Number> zoomFunction )
    {
        Point2d result = pt;
        // When pt is null or the factor is exactly 1, the same instance is returned rather than a
        // copy, so a caller that mutates the result would change its input.
        if( (pt != null) && (zoomfactor != 1) )
        {
            result = pt.createCopy();
            result.x = zoomFunction.apply( result.x, zoomfactor ).doubleValue();
            result.y = zoomFunction.apply( result.y, zoomfactor ).doubleValue();
        }

        return result;
    }

    protected Point2d getNormalizedVector(Point2d p1, Point2d p2) {
        // If p1 equals p2, the norm is 0 and the scale factor 1/0 is infinite.
        Point2d result = p2.subtract(p1);

        double dist = result.norm();

        result = zoom(result, 1.0F / dist);

        return result;
    }

    public Point2d getNormalizedBisectorVector(Point2d p1, Point2d p2, Point2d p3) {
        Point2d v1 = getNormalizedVector(p1, p2);
        Point2d v2 = getNormalizedVector(p1, p3);

        // The mean of two unit vectors points along the bisector of the angle at p1. For p1=(0,0),
        // p2=(1,0) and p3=(0,1), v3 is (0.5,0.5), which normalizes to about (0.7071,0.7071).
        // Opposite directions average to the zero vector.
        Point2d v3 = v1.createCopy();
        v3.x = (v1.x + v2.x) / 2.0F;
        v3.y = (v1.y + v2.y) / 2.0F;

        return getNormalizedVector(ORIGIN, v3);
    }

    public Point2d addVectors( Point2d ... points )
    {
        Point2d result = null;

        for( Point2d pt: points )
        {
            // The first point is copied so that the in-place additions never touch the caller's
            // points. An empty argument list returns null.
            if( result == null )
                result = pt.createCopy();
            else
            {
                result.x += pt.x;
                result.y += pt.y;
            }
        }

        return result;
    }

    /**
     * result may be pt itself for in-place scaling. Each coordinate is read before it is written,
     * so this is consistent.
     */
    public Point2d multiplyByScalar(Point2d pt, double factor, Point2d result) {
        if(result == null)
            result = pt.createCopy();

        result.x = pt.x * factor;
        result.y = pt.y * factor;

        return result;
    }

    public Point2d arithmeticMean( Point2d ... points )
    {
        Point2d result = addVectors( points );

        // The sum is divided by the count in place. A single point comes back as its copy, and no
        // points return null.
        if( (result != null) && (points.length > 1) ) {
            double factor = 1.0D / points.length;
            multiplyByScalar( result, factor, result );
        }

        return result;
    }

    public Point2d getUnitaryVector(Point2d point) {
        Point2d result = null;
        if(point != null) {
            result = point.createCopy();
            // A zero-length vector gives an infinite factor.
            double factor = 1.0F / result.norm();

            multiplyByScalar( result, factor, result );
        }

        return result;
    }

    public double scalarProduct(Point2d vector1, Point2d vector2) {
        return vector1.x * vector2.x + vector1.y * vector2.y;
    }

    public Point2d linearCombination(double factor1, Point2d vector1, double factor2, Point2d vector2) {
        Point2d result = vector1.createCopy();
        result.x = factor1 * vector1.x + factor2 * vector2.x;
        result.y = factor1 * vector1.y + factor2 * vector2.y;

        return result;
    }

    public Point2d rotate( Point2d vector, double angle ) {
        Point2d result = vector.createCopy();
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Standard rotation by angle in radians, counterclockwise with the y axis up; (1,0)
        // rotated by pi/2 becomes (0,1).
        result.x = cos  * vector.x - sin * vector.y ;
        result.y = sin * vector.x  + cos * vector.y ;

        return result;
    }

    public Point2d rotate(Point2d originPt, Point2d destPt, double angle) {
        // Rotates destPt around originPt by translating to the origin, rotating, and translating
        // back.
        return addVectors( originPt, rotate( destPt.subtract(originPt), angle ) );
    }

    /**
     * return a vector orthogonal to the vector 'vector', with the same module.
     *
     * the vector is rotated 90 degrees: (x, y) becomes (y, -x)
     * @param vector
     * @return
     */
    public Point2d getOrthogonalVector(Point2d vector) {
        Point2d result = vector.createCopy();
        result.x = vector.y;
        result.y = -vector.x;

        return result;
    }

    /**
     * point1 + s1 * directorVector1 = point2 + s2 * directorVector2
     * @param point1
     * @param directorVector1
     * @param point2
     * @param directorVector2
     * @return
     */
    public Point2d intersection( Point2d point1, Point2d directorVector1, Point2d point2, Point2d directorVector2 ) {
        Point2d result;

        // m11 s1 + m12 s2 = i1
        // m21 s1 + m22 s2 = i2
        double m11, m21, m12, m22, i1, i2;
        m11 = directorVector1.x;
        m21 = directorVector1.y;
        m12 = -directorVector2.x;
        m22 = -directorVector2.y;
        i1 = point2.x - point1.x;
        i2 = point2.y - point1.y;

        // solve throws IllegalArgumentException when the directions are parallel. Example:
        // point1=(0,0), d1=(1,0), point2=(1,-1), d2=(0,1) gives determinant -1 and s1=1, so the
        // intersection is (1,0).
        Double[] t = solve(m11, m12, m21, m22, i1, i2);

        double t1 = t[0];
        // Only s1 is needed, because point1 + s1 * directorVector1 already lies on both lines.
        result = linearCombination( 1, point1, t1, directorVector1 );

        return result;
    }

    /**
     * m11 * s1 + m12 * s2 = i1;
     * m21 * s1 + m22 * s2 = i2;
     *
     * @param m11
     * @param m12
     * @param m21
     * @param m22
     * @param i1
     * @param i2
     * @return
     */
    public Double[] solve(double m11, double m12, double m21, double m22, double i1, double i2) {
        Double[] result;

        double determinant = m11 * m22 - m21 * m12;

        // The test is absolute against TOLERANCE, so systems with very small but valid
        // coefficients are rejected too.
        if( isClose(determinant, 0.0F) ) {
            throw new IllegalArgumentException( String.format( "Trying to solve a linear system with determinant close to 0. m11: %f" +
                                        ", m21: %f, m12: %f, m22: %f", m11, m21, m12, m22 ) );
        }

        // Cramer.
        double s1 = (i1 * m22 - i2 * m12) / determinant;
        // Each unknown is the determinant with its column replaced by (i1,i2), divided by the
        // system determinant.
        double s2 = (m11 * i2 - m21 * i1) / determinant;

        result = array( s1, s2 );

        return result;
    }

    protected DoubleFunctions getDoubleFunctions()
    {
        return DoubleFunctions.instance();
    }

    public boolean isClose( double a, double b, double tolerance )
    {
        return getDoubleFunctions().isClose(a, b, tolerance);
    }

    protected boolean isClose( double a, double b )
    {
        return isClose( a, b, TOLERANCE );
    }

    protected <C> C[] array( C ... elements )
    {
        // Returns the varargs array itself.
        return elements;
    }

    /**
     * Returns the component of secondVector that is orthogonal to originalDirectionVector:
     * secondVector - < unitaryOriginalDirectionVector, secondVector > * unitaryOriginalDirectionVector
     *
     * @param originalDirectionVector
     * @param secondVector
     * @return
     */
    public Point2d getOrthogonalProjection(Point2d originalDirectionVector, Point2d secondVector)
    {
        Point2d unitaryOriginalDirectionVector = getUnitaryVector(originalDirectionVector);

        double scalarProduct = scalarProduct( unitaryOriginalDirectionVector, secondVector );
        // Subtracts from secondVector its component along the unit direction. A zero direction
        // vector gives non-finite coordinates.
        Point2d dirUnitaryVectorPlumb = linearCombination( -scalarProduct, unitaryOriginalDirectionVector, 1, secondVector );

        return dirUnitaryVectorPlumb;
    }

    /**
     *   converts the vector 'destination' + 'origin'
     * in a vector of coordinates: 'origin(center) + 'zoomFactor' * vector(destination - origin)
     * @param origin
     * @param destination
     * @param zoomFactor
     * @return
     */
    public Point2d zoom(Point2d origin, Point2d destination, double zoomFactor) {
        // Example: origin (1,1), destination (3,1) and zoomFactor 2 give (1,1) + 2*(2,0) = (5,1).
        return linearCombination( 1, origin, zoomFactor, destination.subtract(origin) );
    }
}
