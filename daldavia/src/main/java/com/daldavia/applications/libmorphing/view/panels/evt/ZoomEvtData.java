/*
 * Zoom payload holding the previous factor as a plain double and the new factor as a
 * DoubleReference object. The setter keeps the reference it is given.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.general.number.DoubleReference;

public class ZoomEvtData
{
	protected double _previousFactor;
	protected DoubleReference _newFactor;

	public ZoomEvtData() {
	}

	public double getPreviousFactor() {
		return( _previousFactor );
	}

	public void setPreviousFactor( double previousFactor ) {
		_previousFactor = previousFactor;
	}

	public DoubleReference getNewFactor() {
		return( _newFactor );
	}

	public void setNewFactor( DoubleReference newFactor ) {
		_newFactor = newFactor;
	}
}
