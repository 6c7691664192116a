/*
 * Event with no typed payload, tagged for the base wrapper event with the single-bit type flag 1L
 * << 18.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class NewBoundaryButtonPressedEvt<PP> extends GenComponentWrapperEvent<PP, Object>
{
	public static final long EVENT_TYPE = 1L << 18;

	public NewBoundaryButtonPressedEvt() {
		super(EVENT_TYPE);
	}
}
