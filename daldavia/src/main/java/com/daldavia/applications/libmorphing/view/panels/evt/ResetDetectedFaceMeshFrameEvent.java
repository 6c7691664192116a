/*
 * Event whose payload is a ResetDetectedFaceMeshFrameData, tagged for the base wrapper event with
 * the single-bit type flag 1L << 26.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class ResetDetectedFaceMeshFrameEvent<PP> extends GenComponentWrapperEvent<PP, ResetDetectedFaceMeshFrameData> {
    public static final long EVENT_TYPE = 1L << 26;

	public ResetDetectedFaceMeshFrameEvent() {
		super(EVENT_TYPE);
	}
}
