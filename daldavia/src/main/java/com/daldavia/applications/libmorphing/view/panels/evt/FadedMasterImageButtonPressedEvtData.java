/*
 * Payload with one number and no image name. The setter stores the value as given, so the sender
 * must keep it within range.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

/**
 * Fading towards the master image, in percent (0..100).
 */
public class FadedMasterImageButtonPressedEvtData
{
	protected double _fadingPercentage;

	public double getFadingPercentage() {
		return( _fadingPercentage );
	}

	public void setFadingPercentage( double fadingPercentage ) {
		_fadingPercentage = fadingPercentage;
	}
}
