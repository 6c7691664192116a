/*
 * Carries a face detection and its current frame between the frame steps, with running totals of
 * what those steps did. addAngle sums angles starting from 0, and applyFactor multiplies zoom
 * factors starting from 1. The correction limit is stored in radians, defaults to thirty degrees,
 * and is set in degrees, so 45 becomes 45/180*pi, about 0.785.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers.facedetectionframe;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionFrame;

public class FaceDetectionFrameCalculatorContext {

    protected static final double THIRTY_DEGREES = Math.PI / 6;
    protected double appliedFactor = 1;
    protected double appliedAngle = 0;
    protected double maxAngleCorrection = THIRTY_DEGREES;
    /**
     * Null until a frame is set; the angle corrector leaves a context with a null result
     * unchanged.
     */
    protected FaceDetectionFrame result;
    protected FaceDetection faceDetection;

    public FaceDetectionFrame getResult() {
        return result;
    }

    public void setResult(FaceDetectionFrame result_) {
        result = result_;
    }

    public FaceDetection getFaceDetection() {
        return faceDetection;
    }

    public void setFaceDetection(FaceDetection faceDetection_) {
        faceDetection = faceDetection_;
    }

    public double getAppliedFactor() {
        return appliedFactor;
    }

    public double getAppliedAngle() {
        return appliedAngle;
    }

    public void addAngle(double angleDelta) {
        appliedAngle += angleDelta;
    }

    public void applyFactor(double factor) {
        appliedFactor *= factor;
    }

    public double getMaxAngleCorrectionInRadians() {
        return(maxAngleCorrection);
    }

    public void setMaxAngleCorrectionInDegrees(double maxAngleCorrectionInDegrees) {
        maxAngleCorrection = maxAngleCorrectionInDegrees / 180.0 * Math.PI;
    }
}
