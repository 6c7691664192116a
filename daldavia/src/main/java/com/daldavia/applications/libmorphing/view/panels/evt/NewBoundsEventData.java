/*
 * Mutable payload pairing an image name with a rectangle of new bounds. Both fields are public and
 * stay null until their setters are called.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.libgeometry.types.GeometricRectangle;

public class NewBoundsEventData
{
	public String _imageName;
	public GeometricRectangle _newBounds;

	public NewBoundsEventData() {
	}

	public String getImageName() {
		return( _imageName );
	}

	public void setImageName( String _imageName ) {
		this._imageName = _imageName;
	}

	public GeometricRectangle getNewBounds() {
		return( _newBounds );
	}

	public void setNewBounds( GeometricRectangle _boundingRect ) {
		this._newBounds = _boundingRect;
	}

}
