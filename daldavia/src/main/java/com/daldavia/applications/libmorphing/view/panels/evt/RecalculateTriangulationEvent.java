/*
 * Event whose payload is a RecalculateTriangulationData, tagged for the base wrapper event with
 * the single-bit type flag 1L << 24.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class RecalculateTriangulationEvent<PP> extends GenComponentWrapperEvent<PP, RecalculateTriangulationData>
{
	public static final long EVENT_TYPE = 1L << 24;

	public RecalculateTriangulationEvent() {
		super(EVENT_TYPE);
	}
}
