/*
 * Payload for vertex events. It extends the image name inherited from ImageNameEventDataBase with
 * an original and a current vertex position, a confirmed flag and a VertexEventType. Each is set
 * through a plain setter and defaults to null or false.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.applications.libmorphing.view.panels.evt.enums.VertexEventType;
import com.daldavia.libgeometry.types.Point2d;

public class VertexEventData extends ImageNameEventDataBase
{
	protected Point2d _originalVertex;
	protected Point2d _vertex;
	protected boolean _isConfirmed;
	protected VertexEventType _type;

	public VertexEventData() {
	}

	public Point2d getVertex() {
		return( _vertex );
	}

	public void setVertex( Point2d vertex ) {
		_vertex = vertex;
	}

	public boolean isConfirmed() {
		return( _isConfirmed );
	}

	public void setIsConfirmed( boolean isConfirmed ) {
		_isConfirmed = isConfirmed;
	}

	public VertexEventType getType() {
		return( _type );
	}

	public void setType( VertexEventType type ) {
		_type = type;
	}

	public Point2d getOriginalVertex() {
		return( _originalVertex );
	}

	public void setOriginalVertex( Point2d originalVertex ) {
		_originalVertex = originalVertex;
	}

	@Override
	public String toString() {
		// imageName is the field inherited from ImageNameEventDataBase, while every label in the
		// text uses an underscored name.
		return "VertexEventData{" + "_imageName=" + imageName + ", _originalVertex=" + _originalVertex + ", _vertex=" + _vertex + ", _isConfirmed=" + _isConfirmed + ", _type=" + _type + '}';
	}
}
