/*
 * Event whose payload is MakeMasterImageEvtData, which names an image. The constructor passes
 * EVENT_TYPE, 4194304, to the base class.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class MakeMasterImageEvt<PP> extends GenComponentWrapperEvent<PP, MakeMasterImageEvtData>
{
	/**
	 * Single-bit event type, bit 22.
	 */
	public static final long EVENT_TYPE = 1L << 22;

	public MakeMasterImageEvt() {
		super(EVENT_TYPE);
	}
}
