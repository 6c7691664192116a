/*
 * Two states of a face detection selection: approaching or selected.
 */
package com.daldavia.applications.libmorphing.view.panels.evt.enums;

public enum FaceDetectionSelectionType
{
	APPROACHING,
	SELECTED
}
