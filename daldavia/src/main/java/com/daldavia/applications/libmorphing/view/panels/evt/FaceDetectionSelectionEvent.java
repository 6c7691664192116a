/*
 * Event for a face-detection selection whose payload is FaceDetectionSelectionData. The
 * constructor passes EVENT_TYPE, 268435456, to the base event class.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class FaceDetectionSelectionEvent<PP> extends GenComponentWrapperEvent<PP, FaceDetectionSelectionData>
{
	/**
	 * Single-bit event type, bit 28.
	 */
	public static final long EVENT_TYPE = 1L << 28;

	public FaceDetectionSelectionEvent() {
		super(EVENT_TYPE);
	}
}
