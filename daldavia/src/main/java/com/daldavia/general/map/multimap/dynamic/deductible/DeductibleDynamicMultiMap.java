/*
 * Concrete deductible multimap that binds entries to DynamicMultiMapMapEntry, leaves value
 * creation abstract and adds a lookup of an element by its master key. Unlike its generic base,
 * its public constructor runs init by default.
 */
package com.daldavia.general.map.multimap.dynamic.deductible;

import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapMapEntry;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public abstract class DeductibleDynamicMultiMap<EV, VV extends DeductibleDynamicMultiMapElementBase<EV>,
                                        CC extends DeductibleDynamicMultiMapMapEntryContext<EV>>
                extends DeductibleDynamicMultiMapGen<EV, VV, CC, DynamicMultiMapMapEntry<EV, VV, CC>>
{
    protected AtomicReference<String> _masterNameRef;

    public DeductibleDynamicMultiMap(Class<EV> keyClass, String masterName)
    {
        this(keyClass, masterName, true);
    }

    protected DeductibleDynamicMultiMap(Class<EV> keyClass, String masterName, boolean init)
    {
        // The master name is passed up to the superclass and is also kept in this class's own
        // reference.
        super(keyClass, masterName);

        _masterNameRef = new AtomicReference<>(masterName);

        if (init)
        {
            init();
        }
    }

    @Override
    protected <K> DynamicMultiMapMapEntry<EV, VV, CC> createEmptyMultiMapMapEntry(Class<K> keyClass, Function<VV, K> keyGetter)
    {
        return new DynamicMultiMapMapEntry(keyClass, keyGetter);
    }

    @Override
    protected abstract VV createEmptyMultiValue();

    /**
     * Looks the key up in the entry named by the current master name, so it follows a master
     * rename made through renameMapEntryName.
     */
    public VV getMasterElement( EV elementValue )
    {
        return get( getMasterName(), elementValue );
    }
}
