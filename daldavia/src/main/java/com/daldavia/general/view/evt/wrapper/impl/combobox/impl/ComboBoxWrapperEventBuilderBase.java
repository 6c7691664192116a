package com.daldavia.general.view.evt.wrapper.impl.combobox.impl;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEventBuilder;
import com.daldavia.general.view.evt.wrapper.impl.combobox.GenComboBoxWrapperEventBase;

/**
 * Builds the events of a wrapped combo box, with the combo box as their source.
 */
public class ComboBoxWrapperEventBuilderBase<RR, CB>
        implements GenComponentWrapperEventBuilder<GenComboBoxWrapperEventBase> {

    protected CB _combo;

    /**
     * The item class and the flag of the wrapper's call are not needed to build the events.
     */
    public ComboBoxWrapperEventBuilderBase(CB combo, Class<RR> itemClass, boolean unused) {
        _combo = combo;
    }

    @Override
    public GenComboBoxWrapperEventBase buildEvent(long type) {
        GenComboBoxWrapperEventBase result = new GenComboBoxWrapperEventBase(type);
        result.setGenComponent(_combo);
        return result;
    }

    @Override
    public <EVT extends GenComboBoxWrapperEventBase> EVT buildEvent(Class<EVT> clazz) {
        try {
            EVT result = clazz.getDeclaredConstructor().newInstance();
            result.setGenComponent(_combo);
            return result;
        } catch(ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create event " + clazz, ex);
        }
    }

    public ComboBoxWrapperNewItemSelectedEvt createJComboBoxWrapperNewItemSelected(RR selectedItem) {
        ComboBoxWrapperNewItemSelectedEvt result = buildEvent(ComboBoxWrapperNewItemSelectedEvt.class);
        result.setEventData(selectedItem);
        return result;
    }
}
