/*
 * Ties the generic drag-and-drop component context to file drop events for one Swing component.
 * init runs the base initialisation and returns this concrete type, so calls can be chained.
 */
package com.daldavia.general.desktop.view.transfer.component.impl;

import com.daldavia.general.desktop.view.transfer.component.DragAndDropComponentContextBase;
import com.daldavia.general.desktop.view.transfer.file.FileDragAndDropEvent;

import javax.swing.JComponent;

public class FileDragAndDropComponentContext extends DragAndDropComponentContextBase<FileDragAndDropEvent> {

    public FileDragAndDropComponentContext( JComponent component) {
        super(component);
    }

    @Override
    public FileDragAndDropComponentContext init() {
        super.init();
        return this;
    }
}
