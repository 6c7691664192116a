/*
 * Mutable payload pairing an image name with a Point2d vertex. Both fields stay null until their
 * setters are called.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.libgeometry.types.Point2d;

public class TriangleSelectedEventData
{
	protected String _imageName;
	protected Point2d _vertex;

	public TriangleSelectedEventData() {
	}

	public String getImageName() {
		return (_imageName);
	}

	public void setImageName(String _imageName) {
		this._imageName = _imageName;
	}

	public Point2d getVertex() {
		return (_vertex);
	}

	public void setVertex(Point2d _vertex) {
		this._vertex = _vertex;
	}

	/**
	 * The text shows only the vertex and leaves the image name out.
	 */
	@Override
	public String toString() {
		return "TriangleSelectedEventData{" + "_vertex=" + _vertex + '}';
	}
}
