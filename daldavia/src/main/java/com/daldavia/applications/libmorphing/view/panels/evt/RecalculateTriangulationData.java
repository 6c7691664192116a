/*
 * Payload that names an image, inherited, together with the kind of triangulation recalculation
 * requested for it. The type stays null until setType is called.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.applications.libmorphing.view.panels.evt.enums.RecalculateTriangulationType;

public class RecalculateTriangulationData extends ImageNameEventDataBase
{
	protected RecalculateTriangulationType _type;

	public RecalculateTriangulationType getType() {
		return( _type );
	}

	public void setType( RecalculateTriangulationType type ) {
		_type = type;
	}
}
