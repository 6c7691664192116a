/*
 * Mutable payload holding one image name, which stays null until setImageName is called.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

public class RunFaceDetectionData
{
	protected String imageName;

	public RunFaceDetectionData() {
	}

	public String getImageName() {
		return( imageName );
	}

	public void setImageName( String imageName ) {
		this.imageName = imageName;
	}
}
