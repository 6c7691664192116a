/*
 * Concrete vertex multi-map whose multi-values are DeductibleDynamicMultiMapElementBase instances,
 * with its maps set up by init in the constructor. A master map name is given on creation, and
 * entries in the other maps are deduced from a master vertex by the translator held in each map's
 * MorphingVerticesMapMapEntryContext. Lookups and removals by point wrap the point in a bare
 * VertexModel, which matches stored vertices because VertexModel equality uses only the point.
 */
package com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.MorphingVerticesMapMapEntryContext;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapMapEntry;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMap;
import com.daldavia.general.map.multimap.dynamic.deductible.DeductibleDynamicMultiMapElementBase;
import com.daldavia.libgeometry.types.Point2d;

import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphingVerticesMap extends DeductibleDynamicMultiMap<VertexModel, DeductibleDynamicMultiMapElementBase<VertexModel>, MorphingVerticesMapMapEntryContext>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingVerticesMap.class);

    public MorphingVerticesMap(String masterName) {
        super(VertexModel.class, masterName);
        init();
    }

    protected UnaryOperator<VertexModel> getFromMasterDirectTranslator(DynamicMultiMapMapEntry<VertexModel, DeductibleDynamicMultiMapElementBase<VertexModel>, MorphingVerticesMapMapEntryContext> dmme) {
        return( dmme.getElementContext().getFromMasterDirectTranslator() );
    }

    @Override
    protected DeductibleDynamicMultiMapElementBase<VertexModel> createEmptyMultiValue() {
        return(new DeductibleDynamicMultiMapElementBase<>());
    }

    @Override
    protected VertexModel initialTranslationFromMasterKey(DynamicMultiMapMapEntry<VertexModel, DeductibleDynamicMultiMapElementBase<VertexModel>, MorphingVerticesMapMapEntryContext> dmme, VertexModel masterElement, DeductibleDynamicMultiMapElementBase<VertexModel> multiElementValue) {
        // The translator in this map's context has to be set beforehand, because it is applied to
        // the master vertex without a null check.
        return(getFromMasterDirectTranslator(dmme).apply(masterElement));
    }

    public VertexModel createElementValue(Point2d pt) {
        // Null selects VertexModel's reference-taking constructor, which gives a point-only key
        // with no color list.
        VertexModel result = new VertexModel(null);
        result.setPoint(pt);

        return(result);
    }

    public DeductibleDynamicMultiMapElementBase<VertexModel> getMasterElement(Point2d masterPt) {
        return( getMasterElement(createElementValue(masterPt)) );
    }

    public DeductibleDynamicMultiMapElementBase<VertexModel> get(String mapName, Point2d pt) {
        return( get(mapName, createElementValue(pt)) );
    }

    public DeductibleDynamicMultiMapElementBase<VertexModel> remove(String mapName, Point2d pt) {
        DeductibleDynamicMultiMapElementBase<VertexModel> result = null;

        // The whole multi-value found by the point in the named map is removed, and null is
        // returned when nothing matches.
        result = get(mapName, pt);
        if( result != null )
            remove(result);

        return( result );
    }

    @Override
    protected void logInsertion(VertexModel masterElement, DeductibleDynamicMultiMapElementBase<VertexModel> result) {
        // The logged value is the vertex stored under the master map's name in the newly added
        // multi-value.
        LOGGER.info("{} added master element: {}  ---> {}", nowString(), masterElement, result.get(getMasterName()));
    }
}
