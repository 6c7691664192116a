/*
 * Abstract base for vertex multi-maps in which a master map and other named maps each key one
 * shared multi-value by a VertexModel. When an entry is deduced from a master vertex, the
 * translator stored in that map's MorphingVerticesMapMapEntryContext turns the master vertex into
 * that map's key. Point lookups wrap the point in a bare VertexModel, which matches stored
 * vertices because equality uses only the point.
 */
package com.daldavia.applications.libmorphing.model.images.vertex.map;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapMapEntry;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMap;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapElementBase;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MorphingVerticesMapBase<VV extends DeductibleDynamicMultiMapElementBase<VertexModel>>
            extends DeductibleDynamicMultiMap<VertexModel, VV, MorphingVerticesMapMapEntryContext>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingVerticesMapBase.class);

    protected MorphingVerticesMapBase(String masterName) {
        super(VertexModel.class, masterName);
    }

    protected UnaryOperator<VertexModel> getFromMasterDirectTranslator(DynamicMultiMapMapEntry<VertexModel, VV, MorphingVerticesMapMapEntryContext> dmme) {
        // The entry context's translator has to be set before any deduction runs, because it is
        // applied without a null check.
        return( dmme.getElementContext().getFromMasterDirectTranslator() );
    }

    @Override
    protected abstract VV createEmptyMultiValue();

    @Override
    protected VertexModel initialTranslationFromMasterKey(DynamicMultiMapMapEntry<VertexModel, VV, MorphingVerticesMapMapEntryContext> dmme, VertexModel masterElement, VV multiElementValue) {
        return(getFromMasterDirectTranslator(dmme).apply(masterElement));
    }

    protected VertexModel createElementValue(Point2d pt) {
        // Null selects the reference-taking constructor, so this key has a point but no color list
        // and serves only for matching.
        VertexModel result = new VertexModel(null);
        result.setPoint(pt);

        return(result);
    }

    public VV getMasterElement(Point2d masterPt) {
        return( getMasterElement(createElementValue(masterPt)) );
    }

    public VV get(String mapName, Point2d pt) {
        return( get(mapName, createElementValue(pt)) );
    }

    public VV remove(String mapName, Point2d pt) {
        VV result = null;

        // The whole multi-value found under the point is passed to remove, and null comes back
        // when nothing matches.
        result = get(mapName, pt);
        if( result != null )
            remove(result);

        return( result );
    }

    @Override
    protected void logInsertion(VertexModel masterElement, VV result) {
        // The logged value is the vertex stored under the master map's name in the new
        // multi-value.
        LOGGER.info("{} added master element: {}  ---> {}", nowString(), masterElement, result.get(getMasterName()));
    }
}
