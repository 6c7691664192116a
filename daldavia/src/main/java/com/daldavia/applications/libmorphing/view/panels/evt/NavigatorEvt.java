/*
 * Event whose payload is NavigatorEvtData. The constructor passes EVENT_TYPE, bit 17, which equals
 * 131072, to the base class.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class NavigatorEvt<PP> extends GenComponentWrapperEvent<PP, NavigatorEvtData>
{
	/**
	 * Single-bit event type, bit 17.
	 */
	public static final long EVENT_TYPE = 1L << 17;

	public NavigatorEvt() {
		super(EVENT_TYPE);
	}
}
