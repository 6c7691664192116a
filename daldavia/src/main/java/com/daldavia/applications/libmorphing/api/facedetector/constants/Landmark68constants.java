/*
 * Point counts: 68 detected landmarks, then 80 and 88 after adding the frame rings.
 */
package com.daldavia.applications.libmorphing.api.facedetector.constants;

public class Landmark68constants {
	public static final int NB_POINTS_LANDMARK_68 = 68;
	public static final int NB_POINTS_LANDMARK_80 = 80;
	public static final int NB_POINTS_LANDMARK_88 = 88;
}
