/*
 * Event whose data names an image and carries a transition; the builder creates it through this
 * no-argument constructor, which fixes its type.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

public class ChangeFollowingTransitionEvt<PP> extends GenComponentWrapperEvent<PP, ChangeFollowingTransitionEvtData>
{
	/**
	 * Single-bit event type, bit 30.
	 */
	public static final long EVENT_TYPE = 1L << 30;

	public ChangeFollowingTransitionEvt() {
		super(EVENT_TYPE);
	}
}
