package com.daldavia.applications.libmorphing.view.panels.evt;

/**
 * Payload base for the events that name the image they act on.
 */
public class ImageNameEventDataBase
{
	protected String imageName;

	public ImageNameEventDataBase() {
	}

	public String getImageName() {
		return( imageName );
	}

	public void setImageName( String imageName ) {
		this.imageName = imageName;
	}
}
