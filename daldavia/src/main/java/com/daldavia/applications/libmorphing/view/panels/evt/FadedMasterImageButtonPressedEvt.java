/*
 * Event that carries a fading percentage payload. The constructor passes EVENT_TYPE to the base
 * event class, and bit 21 equals 2097152.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class FadedMasterImageButtonPressedEvt<PP> extends GenComponentWrapperEvent<PP, FadedMasterImageButtonPressedEvtData>
{
	/**
	 * Single-bit event type, bit 21.
	 */
	public static final long EVENT_TYPE = 1L << 21;

	public FadedMasterImageButtonPressedEvt() {
		super(EVENT_TYPE);
	}
}
