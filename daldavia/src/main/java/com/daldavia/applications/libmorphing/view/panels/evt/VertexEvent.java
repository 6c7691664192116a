/*
 * Event whose payload is a VertexEventData, tagged for the base wrapper event with the single-bit
 * type flag 1L << 16.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class VertexEvent<PP> extends GenComponentWrapperEvent<PP, VertexEventData>
{
	public static final long EVENT_TYPE = 1L << 16;

	public VertexEvent() {
		super(EVENT_TYPE);
	}
}
