/*
 * Event with no data; the builder creates it reflectively and sets only the panel as its source.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class ClearTriangulationEvent<PP> extends GenComponentWrapperEvent<PP, Object>
{
	/**
	 * Single-bit event type, bit 27.
	 */
	public static final long EVENT_TYPE = 1L << 27;

	public ClearTriangulationEvent() {
		super(EVENT_TYPE);
	}
}
