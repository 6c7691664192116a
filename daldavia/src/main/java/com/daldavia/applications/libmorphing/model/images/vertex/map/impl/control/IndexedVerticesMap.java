/*
 * Multi-map of vertices in which each multi-value carries an integer index and one vertex per
 * named map. The "__INDEX__" map keys by that index, and addMapByName registers further maps keyed
 * by the vertex stored under the same name. set places a vertex at an index, either creating the
 * multi-value or re-keying it in one map, and put adds a multi-value only to the maps where it has
 * a key.
 */
package com.daldavia.applications.libmorphing.model.images.vertex.map.impl.control;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMap;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapMapEntry;
import com.daldavia.libgeometry.types.Point2d;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedVerticesMap extends DynamicMultiMap<VertexModel, DynamicMultimapVertexWithIndex, Object>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexedVerticesMap.class);

    public static final String MAP_BY_INDEX = "__INDEX__";
    
    public IndexedVerticesMap() {
        super(VertexModel.class);
        init();
    }
    
    @Override
    protected Map<String, DynamicMultiMapMapEntry<VertexModel, DynamicMultimapVertexWithIndex, Object>> fillMultiMapMapEntryMap() {
        Map<String, DynamicMultiMapMapEntry<VertexModel, DynamicMultimapVertexWithIndex, Object>> mapByName = createMap();
        
        // Keys by Integer through getIndex, so get(int) can find any multi-value that has been
        // put.
        addMultiMapMapEntry(mapByName, MAP_BY_INDEX, Integer.class, DynamicMultimapVertexWithIndex::getIndex);
        
        return( mapByName );
    }
    
    protected DynamicMultimapVertexWithIndex createEmptyMultiValue(int index) {
        DynamicMultimapVertexWithIndex result = new DynamicMultimapVertexWithIndex();
        result.setIndex(index);
        
        return( result );
    }
    
    /**
     * The key function reads the element's vertex under this same name, so an element with no
     * vertex there has no key, and hasToPut keeps it out of this map.
     */
    public void addMapByName( String name ) {
        addMultiMapMapEntry(getMapByName(), 
                            name,
                            getKeyClass(), 
                            elem -> elem.get(name));
    }
    
    public DynamicMultimapVertexWithIndex get(int index) {
        return( get(MAP_BY_INDEX, index) );
    }
    
    protected void remove( String mapName, DynamicMultimapVertexWithIndex elem ) {
        // A null vertex means the element is absent from this map, so nothing is removed.
        VertexModel vm = elem.get(mapName);
        if( vm != null ) {
            remove(mapName, vm.getPoint());
        }
    }
    
    public void set(String mapName, int index, VertexModel value) {
        DynamicMultimapVertexWithIndex elem = get(index);
        // Example: set("src", 3, v) with nothing at index 3 creates a multi-value with index 3 and
        // v under "src", and put stores it under 3 in "__INDEX__" and under v in "src", skipping
        // maps it has no vertex for.
        if( elem == null ) {
            elem = createEmptyMultiValue(index);

            elem.put(mapName, value);
            put(elem);
        } else {
            // For an existing multi-value only this map is changed: the old vertex key is removed
            // first so the element is no longer found by its previous point, then the new vertex
            // is stored.
            Map<VertexModel, DynamicMultimapVertexWithIndex> myParticularMap = getMapByName(mapName, getKeyClass());

            VertexModel oldKey = elem.get(mapName);
            
            if( oldKey != null )
                myParticularMap.remove(oldKey);
            
            elem.put(mapName, value);
            myParticularMap.put(value, elem);
        }
    }
    
    protected VertexModel createElementValue(Point2d pt) {
        VertexModel result = new VertexModel(null);
        result.setPoint(pt);

        return(result);
    }

    public DynamicMultimapVertexWithIndex get(String mapName, Point2d pt) {
        return( get(mapName, createElementValue(pt)) );
    }

    public DynamicMultimapVertexWithIndex remove(String mapName, Point2d pt) {
        DynamicMultimapVertexWithIndex result = null;

        result = get(mapName, pt);
        if( result != null )
            remove(result);

        return( result );
    }

    protected boolean hasToPut(DynamicMultimapVertexWithIndex value, String mapName) {
        // The index map takes every multi-value, and any other map takes only those holding a
        // vertex under its name.
        return( (MAP_BY_INDEX.equals(mapName)) ||
                (value.get(mapName) != null) );
    }
        
    @Override
    public void put(DynamicMultimapVertexWithIndex value) {
        if( value != null ) {
            for( Map.Entry<String, DynamicMultiMapMapEntry<VertexModel, DynamicMultimapVertexWithIndex, Object>> entry: mapByName.entrySet()) {
                String mapName = entry.getKey();
                if( hasToPut(value, mapName))
                    entry.getValue().put(value);
            }
        } else {
            // A null value is rejected before any map is touched.
            throw(new IllegalArgumentException("value was null, cannot put"));
        }
    }
}
