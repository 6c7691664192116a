/*
 * Event whose payload is a RunFaceDetectionData, tagged for the base wrapper event with the
 * single-bit type flag 1L << 23.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class RunFaceDetectionEvent<PP> extends GenComponentWrapperEvent<PP, RunFaceDetectionData> {
	public static final long EVENT_TYPE = 1L << 23;

	public RunFaceDetectionEvent() {
		super(EVENT_TYPE);
	}
}
