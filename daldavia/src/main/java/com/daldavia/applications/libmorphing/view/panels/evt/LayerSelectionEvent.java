/*
 * Event whose payload is LayerSelectionData. The constructor passes EVENT_TYPE, bit 29, which
 * equals 536870912, to the base class.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class LayerSelectionEvent<PP> extends GenComponentWrapperEvent<PP, LayerSelectionData>
{
	/**
	 * Single-bit event type, bit 29.
	 */
	public static final long EVENT_TYPE = 1L << 29;

	public LayerSelectionEvent() {
		super(EVENT_TYPE);
	}
}
