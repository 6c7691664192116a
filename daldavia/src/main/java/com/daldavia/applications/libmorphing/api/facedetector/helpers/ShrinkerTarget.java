/*
 * Three shrink targets: smallest, average or greatest.
 */
package com.daldavia.applications.libmorphing.api.facedetector.helpers;

public enum ShrinkerTarget {
    SMALLEST,
    AVERAGE,
    GREATEST;
}
