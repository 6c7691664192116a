/*
 * Adds to the per-map-name vertex element an index in the control mesh; the index is a boxed
 * Integer that stays null until setIndex is first called.
 */
package com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapElementBase;

/**
 * A vertex per map name, with a fixed control-mesh index.
 */
public class DynamicMultimapVertexWithIndex extends DynamicMultiMapElementBase<VertexModel>
{
    protected Integer _index;

    public Integer getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }
}
