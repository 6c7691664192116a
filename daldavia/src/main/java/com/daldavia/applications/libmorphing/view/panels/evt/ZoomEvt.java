/*
 * Event whose payload is a ZoomEvtData, tagged for the base wrapper event with the single-bit type
 * flag 1L << 9.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class ZoomEvt<PP> extends GenComponentWrapperEvent<PP, ZoomEvtData>
{
	public static final long EVENT_TYPE = 1L << 9;

	public ZoomEvt() {
		super(EVENT_TYPE);
	}
}
