/*
 * Per-map context for the vertex multi-maps, carrying the map name given to its base and the
 * translator that derives this map's vertex key from a master vertex.
 */
package com.daldavia.applications.libmorphing.model.images.vertex.map;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapMapEntryContext;

import java.util.function.UnaryOperator;

public class MorphingVerticesMapMapEntryContext
        extends DeductibleDynamicMultiMapMapEntryContext<VertexModel> {

    /**
     * Stays null until setFromMasterDirectTranslator is called; the map bases apply it to each
     * master vertex.
     */
    protected UnaryOperator<VertexModel> _fromMasterDirectTranslator;

    public MorphingVerticesMapMapEntryContext(String name) {
        super(name);
    }

    public UnaryOperator<VertexModel> getFromMasterDirectTranslator() {
        return _fromMasterDirectTranslator;
    }

    public void setFromMasterDirectTranslator(UnaryOperator<VertexModel> _fromMasterDirectTranslator) {
        this._fromMasterDirectTranslator = _fromMasterDirectTranslator;
    }
}
