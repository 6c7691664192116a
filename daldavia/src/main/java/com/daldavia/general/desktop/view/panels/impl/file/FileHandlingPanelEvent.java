package com.daldavia.general.desktop.view.panels.impl.file;

/**
 * Open, save or save as was asked from a file handling panel or one of its associated buttons.
 */
public class FileHandlingPanelEvent {

    protected FileHandlingPanelEventType _type;

    public FileHandlingPanelEvent(FileHandlingPanelEventType type) {
        _type = type;
    }

    public FileHandlingPanelEventType getType() {
        return _type;
    }
}
