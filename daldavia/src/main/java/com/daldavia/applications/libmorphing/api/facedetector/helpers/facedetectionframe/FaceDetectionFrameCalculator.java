/*
 * Turns the landmark points of a face detection into a four-corner frame built around the face's
 * axis, the segment from the eyebrow midpoint down to the chin. The offsets from that axis come
 * from VectorFunctions.getOrthogonalProjection applied to the landmarks named as ears. Those
 * offsets are added at the eyebrow midpoint for the upper corners and at the chin for the lower
 * ones.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;
import com.daldavia.libgeometry.algebra.helpers.VectorFunctions;
import com.daldavia.libgeometry.types.Point2d;

import java.util.List;
import java.util.function.Function;

/**
 * It builds the face detection frame from the ears, chin and eyebrow points
 * of the face detection. It does not apply angle corrections.
 */
public class FaceDetectionFrameCalculator implements Function<FaceDetection, FaceDetectionFrame> {

    protected static FaceDetectionFrameCalculator INSTANCE = new FaceDetectionFrameCalculator();

    public static FaceDetectionFrameCalculator instance() {
        return( INSTANCE );
    }

    protected VectorFunctions getVectorFunctions() {
        return( VectorFunctions.instance() );
    }

    protected Point2d arithmeticMean( Point2d... points ) {
        return( getVectorFunctions().arithmeticMean( points ) );
    }

    protected Point2d getOrthogonalVector( Point2d originalDirectionVector, Point2d secondVector ) {
        return( getVectorFunctions().getOrthogonalProjection( originalDirectionVector, secondVector ) );
    }

    protected Point2d addVectors( Point2d... points ) {
        return( getVectorFunctions().addVectors( points ) );
    }

    @Override
    public FaceDetectionFrame apply( FaceDetection faceDetection ) {
        // Landmarks are read by the fixed indices 0, 16, 8, 19 and 24, so the list must hold at
        // least 25 points or get throws IndexOutOfBoundsException.
        List<Point2d> points = faceDetection.getPoints();

        Point2d rightEar = points.get( 0 );
        Point2d leftEar = points.get( 16 );
        Point2d midChin = points.get( 8 );

        Point2d rightEyebrow = points.get( 19 );
        Point2d leftEyebrow = points.get( 24 );
        Point2d midEyebrow = arithmeticMean( rightEyebrow, leftEyebrow );

        Point2d midVerticalVector = midChin.subtract( midEyebrow );

        // Both offsets are taken relative to midEyebrow and reused unchanged at midChin, so the
        // top and bottom sides get the same offsets.
        Point2d vectorToRight = getOrthogonalVector( midVerticalVector, rightEar.subtract( midEyebrow ) );
        Point2d vectorToLeft = getOrthogonalVector( midVerticalVector, leftEar.subtract( midEyebrow ) );

        FaceDetectionFrame result = new FaceDetectionFrame();

        // The right-hand corners use the offset toward the landmark named leftEar, and the
        // left-hand corners use the offset toward rightEar.
        result.setRightUpperCorner( addVectors( midEyebrow, vectorToLeft ) );
        result.setLeftUpperCorner( addVectors( midEyebrow, vectorToRight ) );
        result.setLeftLowerCorner( addVectors( midChin, vectorToRight ) );
        result.setRightLowerCorner( addVectors( midChin, vectorToLeft ) );

        // The center is the midpoint of the axis, halfway between chin and eyebrows.
        result.setCenter( arithmeticMean( midChin, midEyebrow ) );

        return( result );
    }
}
