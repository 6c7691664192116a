/*
 * Fixes the entry type of the dynamic multimap to DynamicMultiMapMapEntry and leaves value
 * creation to subclasses. init runs only when the constructor flag asks for it.
 */
package com.daldavia.general.map.multimap.dynamic;

import java.util.function.Function;

public abstract class DynamicMultiMap<EV, VV extends DynamicMultiMapElementBase<EV>, CC>
                    extends DynamicMultiMapGen<EV, VV, CC, DynamicMultiMapMapEntry<EV, VV, CC>>
{
    protected DynamicMultiMap(Class<EV> keyClass)
    {
        this(keyClass, false);
    }

    protected DynamicMultiMap(Class<EV> keyClass, boolean init)
    {
        // The one-argument superclass constructor passes false, so init is not triggered there and
        // runs at most from here.
        super(keyClass);

        if (init)
        {
            init();
        }
    }

    @Override
    protected void init()
    {
        super.init();
    }

    @Override
    protected <K> DynamicMultiMapMapEntry<EV, VV, CC> createEmptyMultiMapMapEntry(Class<K> keyClass, Function<VV, K> keyGetter)
    {
        return new DynamicMultiMapMapEntry(keyClass, keyGetter);
    }
}
