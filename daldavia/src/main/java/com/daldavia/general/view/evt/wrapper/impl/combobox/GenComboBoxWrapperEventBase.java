/*
 * Combo box event whose source and payload are plain Objects, so readers cast them; the
 * new-item-selected event derives from it.
 */
package com.daldavia.general.view.evt.wrapper.impl.combobox;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

/**
 * Event of a wrapped combo box.
 */
public class GenComboBoxWrapperEventBase extends GenComponentWrapperEvent<Object, Object> {

    public GenComboBoxWrapperEventBase(long eventType) {
        super(eventType);
    }
}
