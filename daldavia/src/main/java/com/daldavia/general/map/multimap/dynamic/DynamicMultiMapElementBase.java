/*
 * A multi-value element maps each entry name to the element's key in that entry, and key getters
 * read it with get(name).
 */
package com.daldavia.general.map.multimap.dynamic;

import com.daldavia.general.map.MapWrapper;

public class DynamicMultiMapElementBase<EV> extends MapWrapper<String, EV>
{
    public DynamicMultiMapElementBase()
    {
        this(true);
    }

    protected DynamicMultiMapElementBase(boolean init)
    {
        super(false);

        if (init)
        {
            init();
        }
    }
}
