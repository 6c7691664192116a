/*
 * Event whose payload is a NewBoundsEventData, tagged for the base wrapper event with the
 * single-bit type flag 1L << 19.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class NewConfirmedBoundsEvt<PP> extends GenComponentWrapperEvent<PP, NewBoundsEventData>
{
	public static final long EVENT_TYPE = 1L << 19;

	public NewConfirmedBoundsEvt() {
		super(EVENT_TYPE);
	}
}
