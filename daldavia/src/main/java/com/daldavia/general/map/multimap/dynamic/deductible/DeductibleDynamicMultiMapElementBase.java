/*
 * Base type for elements of the deductible multimap. It adds nothing beyond its parent except the
 * same deferred-init constructor pattern.
 */
package com.daldavia.general.map.multimap.dynamic.deductible;

import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapElementBase;

public class DeductibleDynamicMultiMapElementBase<EV> extends DynamicMultiMapElementBase<EV>
{
    public DeductibleDynamicMultiMapElementBase()
    {
        this(true);
    }

    protected DeductibleDynamicMultiMapElementBase(boolean init)
    {
        super(false);

        if (init)
        {
            init();
        }
    }
}
