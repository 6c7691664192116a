/*
 * Event payload that pairs an inherited image name with the triangulation painter layer picked for
 * it. The layer stays null until setSelectedLayer is called.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;

public class LayerSelectionData extends ImageNameEventDataBase
{
	protected TriangulationPainterLayerTypeEnum _selectedLayer;

	public TriangulationPainterLayerTypeEnum getSelectedLayer() {
		return( _selectedLayer );
	}

	public void setSelectedLayer( TriangulationPainterLayerTypeEnum selectedLayer ) {
		_selectedLayer = selectedLayer;
	}
}
