/*
 * Event for inserting detected points. 1L keeps the shift in long arithmetic, so bit 31 gives
 * 2147483648 and not a negative int.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class Insert68DetectedPointsEvt<PP> extends GenComponentWrapperEvent<PP, Insert68DetectedPointsData>
{
	/**
	 * Single-bit event type, bit 31.
	 */
	public static final long EVENT_TYPE = 1L << 31;

	public Insert68DetectedPointsEvt() {
		super(EVENT_TYPE);
	}
}
