/*
 * Names the two frame-building modes, and each constant sets exactly one of its two flags: NORMAL
 * sets isNormal, FACE_DETECTION sets isFaceDetection.
 */
package com.daldavia.applications.libmorphing.frames.framebuilder.impl;

public enum MorphingTransition {
    NORMAL(true, false),
    FACE_DETECTION(false, true);

    private boolean isNormal;
    private boolean isFaceDetection;

    private MorphingTransition(boolean isNormal, boolean isFaceDetection) {
        this.isNormal = isNormal;
        this.isFaceDetection = isFaceDetection;
    }

    public boolean isNormal() {
        return isNormal;
    }

    public boolean isFaceDetection() {
        return isFaceDetection;
    }
}
