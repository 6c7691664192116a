/*
 * Rotates a face detection frame held in a calculator context to undo the tilt it shows, but only
 * as far as the rotated frame stays valid for the face detection. apply measures the tilt of the
 * frame's left side and top side, and merges them into one correction bounded first by
 * MAX_CORRECTION_ANGLE and then by the context's limit. It then bisects down to an angle that
 * still passes the validity check, rotates by it, and records the angle and the new frame in the
 * context.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe;

import com.daldavia.applications.libmorphing.api.facedetector.helpers.FaceDetectionBasicHelper;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.libgeometry.algebra.helpers.VectorFunctions;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaceDetectionFrameAngleCorrector implements UnaryOperator<FaceDetectionFrameCalculatorContext> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FaceDetectionFrameAngleCorrector.class);

    /**
     * Tolerance of pi/720 radians, a quarter of a degree, given to isClose. It ends the angle
     * bisection and lets nearly equal angles of opposite sign through calculateCorrectionAngle.
     */
    private static final double ANGLE_TOLERANCE = (Math.PI / 720);

    /**
     * Thirty degrees, a static shared by every instance; calculateCorrectionAngle never returns a
     * correction beyond it in either direction.
     */
    protected static double MAX_CORRECTION_ANGLE = Math.PI / 6;

    protected static FaceDetectionFrameAngleCorrector INSTANCE = new FaceDetectionFrameAngleCorrector();

    public static FaceDetectionFrameAngleCorrector instance() {
        return( INSTANCE );
    }

    /**
     * Strategy behind applyAngleInternal, and so behind every validity test and rotation here;
     * particularApplyAngle1 has the same signature and can be assigned instead.
     */
    protected BiFunction<FaceDetectionFrame, Double, FaceDetectionFrame> rotator = this::particularApplyAngle2;

    /**
     * Measures from the +y axis with atan2(x, y), so a side pointing straight along +y gives 0,
     * and up (0,0) with down (1,1) gives pi/4.
     */
    protected double calculateVerticalAngle( Point2d up, Point2d down ) {
        Point2d vector = down.subtract( up );
        return( Math.atan2( vector.x, vector.y ) );
    }

    /**
     * Measures from the +x axis with y negated: right (1,1) from left (0,0) gives -pi/4. A frame
     * whose top runs along (1,1) has its left side along (-1,1), which calculateVerticalAngle also
     * turns into -pi/4.
     */
    protected double calculateHorizontalAngle( Point2d left, Point2d right ) {
        Point2d vector = right.subtract( left );
        return( Math.atan2( -vector.y, vector.x ) );
    }

    protected double calculateVerticalAngle( FaceDetectionFrame frame ) {
        return( calculateVerticalAngle( frame.getLeftUpperCorner(), frame.getLeftLowerCorner() ) );
    }

    protected double calculateHorizontalAngle( FaceDetectionFrame frame ) {
        return( calculateHorizontalAngle( frame.getLeftUpperCorner(), frame.getRightUpperCorner() ) );
    }

    protected VectorFunctions getVectorFunctions() {
        return( VectorFunctions.instance() );
    }

    protected Point2d arithmeticMean( Point2d... points ) {
        return( getVectorFunctions().arithmeticMean( points ) );
    }

    public Point2d applyAngle( Point2d vector, double angle ) {
        return( getVectorFunctions().rotate( vector, angle ) );
    }

    protected Point2d intersection( Point2d point1, Point2d directorVector1, Point2d point2, Point2d directorVector2 ) {
        return( getVectorFunctions().intersection( point1, directorVector1, point2, directorVector2 ) );
    }

    protected FaceDetectionBasicHelper getFaceDetectionBasicHelper() {
        return( FaceDetectionBasicHelper.instance() );
    }

    public boolean isValid( FaceDetection faceDetection, FaceDetectionFrame frame ) {
        return( getFaceDetectionBasicHelper().isValid( faceDetection, frame ) );
    }

    protected boolean isValid( FaceDetection faceDetection, FaceDetectionFrame frame, double angle ) {
        return( isValid( faceDetection, applyAngleInternal( frame, angle ) ) );
    }

    /**
     * Returns angle unchanged when it is 0 or the fully rotated frame is valid. Otherwise it
     * bisects between 0 (valid) and angle (invalid), keeping validLimit valid, until isClose
     * accepts the gap, and returns the valid end. Example: 0.2 invalid, then 0.1 valid, then 0.15
     * invalid leaves limits 0.1 and 0.15, and halving goes on from there.
     */
    protected double calculateClosestApplicableAngle( FaceDetection faceDetection, FaceDetectionFrame frame, double angle ) {
        double result = angle;
        double validLimit = 0;
        double notValidLimit = angle;
        if( angle != 0 ) {

            if( !isValid( faceDetection, frame, notValidLimit ) ) {
                // The search needs a valid end, so a frame that fails the check even unrotated
                // throws IllegalArgumentException.
                if( !isValid( faceDetection, frame, validLimit ) ) {
                    throw( new IllegalArgumentException( "Premise not fulfilled" ) );
                }

                while( !isClose( validLimit, notValidLimit ) ) {
                    double mid = (validLimit + notValidLimit) / 2;
                    boolean isValid = isValid( faceDetection, frame, mid );
                    if( isValid ) {
                        validLimit = mid;
                    }
                    else {
                        notValidLimit = mid;
                    }
                }
                result = validLimit;
            }
        }
        return( result );
    }

    /**
     * It applies angle to the face frame while keeping the result valid.
     * If the angle is too big, only the biggest valid angle will be applied.
     */
    public FaceDetectionFrame applyAngle( FaceDetection faceDetection, FaceDetectionFrame frame, double angle ) {
        // Tries the full angle first and bisects only when that rotated frame is invalid, so a
        // valid request costs one rotation.
        double closestApplicableAngle = angle;
        FaceDetectionFrame result = applyAngleInternal( frame, angle );
        if( !isValid( faceDetection, result ) ) {
            closestApplicableAngle = calculateClosestApplicableAngle( faceDetection, frame, angle );

            result = applyAngleInternal( frame, closestApplicableAngle );
        }

        // Both angles are logged in degrees and differ only when the fallback ran.
        LOGGER.info( "Asked for correction angle: {} degrees   ----->   applied angle: {} degrees", Math.toDegrees( angle )
                        , Math.toDegrees( closestApplicableAngle ) );

        return( result );
    }

    protected Point2d getOrthogonalVector( Point2d vector ) {
        return( getVectorFunctions().getOrthogonalVector( vector ) );
    }

    protected FaceDetectionFrame applyAngleInternal( FaceDetectionFrame frame, double angle ) {
        return( rotator.apply( frame, angle ) );
    }

    /**
     * It rebuilds the corners of the face frame as intersections of the rotated
     * horizontal direction and its orthogonal, through the mid points of the sides.
     */
    protected FaceDetectionFrame particularApplyAngle1( FaceDetectionFrame frame, double angle ) {
        FaceDetectionFrame result = frame.zoom( 1 );

        // The new horizontal direction is the current top side rotated by angle; the vertical
        // direction comes from getOrthogonalVector of it.
        Point2d horizontalVector = applyAngle( frame.getRightUpperCorner().subtract( frame.getLeftUpperCorner() ), angle );

        Point2d verticalVector = getOrthogonalVector( horizontalVector );

        Point2d midUp = arithmeticMean( frame.getLeftUpperCorner(), frame.getRightUpperCorner() );
        Point2d midDown = arithmeticMean( frame.getLeftLowerCorner(), frame.getRightLowerCorner() );
        Point2d midLeft = arithmeticMean( frame.getLeftUpperCorner(), frame.getLeftLowerCorner() );
        Point2d midRight = arithmeticMean( frame.getRightUpperCorner(), frame.getRightLowerCorner() );

        // Each corner is where the vertical line through a side midpoint meets the horizontal line
        // through the top or bottom midpoint, so each new side passes through the old midpoint of
        // that side.
        result.setLeftUpperCorner( intersection( midLeft, verticalVector, midUp, horizontalVector ) );
        result.setLeftLowerCorner( intersection( midLeft, verticalVector, midDown, horizontalVector ) );
        result.setRightUpperCorner( intersection( midRight, verticalVector, midUp, horizontalVector ) );
        result.setRightLowerCorner( intersection( midRight, verticalVector, midDown, horizontalVector ) );

        return( result );
    }

    /**
     * It applies angle to the face frame without any control.
     * The resulting frame can be outside the boundaries.
     */
    protected FaceDetectionFrame particularApplyAngle2( FaceDetectionFrame frame, double angle ) {
        return( frame.rotate( angle ) );
    }

    protected DoubleFunctions getDoubleFunctions() {
        return( DoubleFunctions.instance() );
    }

    protected Double min( Double d1, Double d2 ) {
        return( getDoubleFunctions().min( d1, d2 ) );
    }

    protected Double max( Double d1, Double d2 ) {
        return( getDoubleFunctions().max( d1, d2 ) );
    }

    protected int sgn( double dd ) {
        return( getDoubleFunctions().sgn( dd ) );
    }

    protected boolean isClose( double value1, double value2 ) {
        return( getDoubleFunctions().isClose( value1, value2, ANGLE_TOLERANCE ) );
    }

    /**
     * When both tilts are positive this takes the smaller, capped at MAX_CORRECTION_ANGLE; when
     * both are negative it takes the one nearer zero, capped at its negative. So 0.1 and 0.05 give
     * 0.05, and -0.7 and -0.6 give -pi/6. Opposite signs pass only when isClose accepts the pair;
     * then angle1's sign decides, and a sign other than 1 or -1 gives 0. Otherwise it throws.
     */
    protected double calculateCorrectionAngle( double angle1, double angle2 ) {
        double result = 0;

        int sgn = sgn( angle1 );
        if( ( sgn == sgn( angle2 ) ) || isClose( angle1, angle2 ) ) {
            if( sgn == 1 ) {
                result = min( min( angle1, angle2 ), MAX_CORRECTION_ANGLE );
            }
            else if( sgn == -1 ) {
                result = max( max( angle1, angle2 ), -MAX_CORRECTION_ANGLE );
            }
        }
        else {
            throw( new IllegalArgumentException( String.format( "Something wrong is happening. The sign of the angles differ (%f, %f)", angle1, angle2 ) ) );
        }
        return( result );
    }

    @Override
    public FaceDetectionFrameCalculatorContext apply( FaceDetectionFrameCalculatorContext context ) {
        FaceDetectionFrame result = null;
        FaceDetection faceDetection = context.getFaceDetection();
        FaceDetectionFrame frame = context.getResult();
        // A context with no frame is returned untouched.
        if( frame != null ) {
            double verticalAngle = calculateVerticalAngle( frame );
            double horizontalAngle = calculateHorizontalAngle( frame );

            double correctionAngle = calculateCorrectionAngle( verticalAngle, horizontalAngle );

            double maxCorrectionAngle = context.getMaxAngleCorrectionInRadians();
            // Then clamped to the context's limit: 0.4 with a 20 degree limit (about 0.349
            // radians) becomes about 0.349.
            correctionAngle = getDoubleFunctions().limit( correctionAngle, -maxCorrectionAngle,
                                                                maxCorrectionAngle );

            // The context adds the angle really applied, which is smaller when the full one would
            // make the frame invalid.
            correctionAngle = calculateClosestApplicableAngle( faceDetection, frame, correctionAngle );
            // applyAngle reduces further only if the frame rotated by this already reduced angle
            // is still invalid.
            result = applyAngle( faceDetection, frame, correctionAngle );
            context.addAngle( correctionAngle );
            context.setResult( result );
        }
        return( context );
    }
}
