/*
 * Event data that adds one transition to the image name of its base; the builder sets both before
 * wrapping it in an event.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.applications.libmorphing.frames.framebuilder.impl.MorphingTransition;

public class ChangeFollowingTransitionEvtData extends ImageNameEventDataBase
{
	protected MorphingTransition _transition;

	public MorphingTransition getTransition() {
		return( _transition );
	}

	public void setTransition( MorphingTransition transition ) {
		_transition = transition;
	}
}
