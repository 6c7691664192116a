/*
 * Event whose payload is a ResetModifiedDetectedFaceMeshData, tagged for the base wrapper event
 * with the single-bit type flag 1L << 25.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class ResetModifiedDetectedFaceMeshEvent<PP> extends GenComponentWrapperEvent<PP, ResetModifiedDetectedFaceMeshData> {
	public static final long EVENT_TYPE = 1L << 25;

	public ResetModifiedDetectedFaceMeshEvent() {
		super(EVENT_TYPE);
	}
}
