/*
 * Per-entry context, named through its base, that carries the two key translators a deductible
 * multimap uses. The from-master translator maps a master key to this entry's key, and the
 * to-master translator does the reverse. Both are null until set.
 */
package com.daldavia.general.map.multimap.dynamic.deductible;

import com.daldavia.general.xml.model.NameKeyModelBase;

import java.util.function.UnaryOperator;

public abstract class DeductibleDynamicMultiMapMapEntryContext<EV> extends NameKeyModelBase
{
    protected UnaryOperator<EV> _fromMasterTranslator;
    protected UnaryOperator<EV> _toMasterTranslator;

    public DeductibleDynamicMultiMapMapEntryContext(String name)
    {
        super(name);
    }

    public UnaryOperator<EV> getFromMasterTranslator() {
        return _fromMasterTranslator;
    }

    public void setFromMasterTranslator(UnaryOperator<EV> _fromMasterTranslator) {
        this._fromMasterTranslator = _fromMasterTranslator;
    }

    public UnaryOperator<EV> getToMasterTranslator() {
        return _toMasterTranslator;
    }

    public void setToMasterTranslator(UnaryOperator<EV> _toMasterTranslator) {
        this._toMasterTranslator = _toMasterTranslator;
    }
}
