/*
 * Event whose payload is a TriangleSelectedEventData, tagged for the base wrapper event with the
 * single-bit type flag 1L << 20.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class TriangleSelectedEvent<PP> extends GenComponentWrapperEvent<PP, TriangleSelectedEventData> {

	public static final long EVENT_TYPE = 1L << 20;

	public TriangleSelectedEvent() {
		super(EVENT_TYPE);
	}
}
