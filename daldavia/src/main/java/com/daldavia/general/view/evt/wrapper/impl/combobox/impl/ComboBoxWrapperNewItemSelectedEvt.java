package com.daldavia.general.view.evt.wrapper.impl.combobox.impl;

import com.daldavia.general.view.evt.wrapper.impl.combobox.GenComboBoxWrapperEventBase;

/**
 * A new item was selected in the combo box; the payload is that item.
 */
public class ComboBoxWrapperNewItemSelectedEvt extends GenComboBoxWrapperEventBase {
    /**
     * Single-bit event type, bit 2.
     */
    public static final long EVENT_TYPE = 1L << 2;

    public ComboBoxWrapperNewItemSelectedEvt() {
        super(EVENT_TYPE);
    }
}
