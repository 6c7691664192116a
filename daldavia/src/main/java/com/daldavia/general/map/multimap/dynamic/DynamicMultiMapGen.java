/*
 * Manages named entries added at run time, each indexing the same multi-value elements by the
 * component stored under its name. Adding an entry first checks that the name is free, then builds
 * the entry with a key getter that reads that component and attaches a caller context. Renaming an
 * entry also rebinds its getter and moves the component inside each of its elements.
 */
package com.daldavia.general.map.multimap.dynamic;

import com.daldavia.general.map.MapFunctions;
import com.daldavia.general.map.multimap.MultiMapGen;

import java.util.Map;
import java.util.function.Function;

public abstract class DynamicMultiMapGen<EV, VV extends DynamicMultiMapElementBase<EV>, CC, EE extends DynamicMultiMapMapEntry<EV, VV, CC>>
                    extends MultiMapGen<VV, EE>
{
    protected Class<EV> _keyClass;

    protected DynamicMultiMapGen(Class<EV> keyClass)
    {
        this(keyClass, false);
    }

    protected DynamicMultiMapGen(Class<EV> keyClass, boolean init)
    {
        _keyClass = keyClass;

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

    public Class<EV> getKeyClass() {
        return _keyClass;
    }

    @Override
    protected abstract <K> EE createEmptyMultiMapMapEntry(Class<K> keyClass, Function<VV, K> keyGetter);

    protected EE createEmptyMultiMapMapEntry(String name)
    {
        // The getter is bound to this name, so an element {"a": x} is keyed by x in entry "a".
        return createMultiMapMapEntry(name, _keyClass, value -> value.get(name));
    }

    protected EE addMultiMapMapEntry(Map<String, EE> map, String name, CC elementContext)
    {
        EE result;

        if (mapByName.get(name) != null)
            throw new IllegalArgumentException("Cannot add " + name + " MultiMapMapElement. Already existed.");

        result = createEmptyMultiMapMapEntry(name);
        result.setElementContext(elementContext);

        addMultiMapMapEntry(map, name, result);

        return result;
    }

    @Override
    protected void renameMapEntryName(EE mme, String oldName, String newName)
    {
        super.renameMapEntryName(mme, oldName, newName);
        // The old getter still reads oldName, which is about to be removed from every element, so
        // it is replaced before the components move.
        mme.setKeyGetter(value -> value.get(newName));

        Map<EV , VV> map = mme.getMap();

        MapFunctions.instance().browseMap( map, (k, v) -> renameElementOfValue(v, oldName, newName) );
    }

    protected void renameElementOfValue( VV value, String oldName, String newName )
    {
        // Removing first and then putting turns {"a": x} into {"b": x} when a is renamed to b.
        value.put(newName,value.remove(oldName) );
    }
}
