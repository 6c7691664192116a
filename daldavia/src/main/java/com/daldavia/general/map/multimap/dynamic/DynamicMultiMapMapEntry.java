/*
 * An entry of the dynamic multimap that also carries a caller-supplied context object and can
 * strip one named component from all of its elements.
 */
package com.daldavia.general.map.multimap.dynamic;

import com.daldavia.general.map.multimap.MultiMapMapEntry;

import java.util.Map;
import java.util.function.Function;

public class DynamicMultiMapMapEntry<KK, VV extends DynamicMultiMapElementBase<? extends KK>, CC>
                extends MultiMapMapEntry<KK, VV>
{
    protected CC _elementContext;

    public DynamicMultiMapMapEntry(Class<KK> keyClass, Function<VV, KK> keyGetter) {
        super(keyClass, keyGetter);
    }

    public CC getElementContext() {
        return _elementContext;
    }

    public void setElementContext(CC _elementContext) {
        this._elementContext = _elementContext;
    }

    @Override
    public void removeName(String name) {
        Map<KK , VV> map = getMap();
        // Only the elements' components change: the entry's own keys stay in place, and null
        // values are skipped.
        for( KK key: map.keySet() )
        {
            VV value = map.get(key);
            if ( value != null )
                value.remove( name );
        }
    }
}
