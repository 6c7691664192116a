package com.daldavia.general.desktop.view.panels.impl.file;

/**
 * Open, save or save as was asked from a file handling panel or one of its associated buttons.
 */
public class FileHandlingPanelEvent {

    protected FileHandlingPanelEventType _type;
    protected Object _source;

    public FileHandlingPanelEvent(FileHandlingPanelEventType type, Object source) {
        _type = type;
        _source = source;
    }

    public FileHandlingPanelEventType getType() {
        return _type;
    }

    public Object getSource() {
        return _source;
    }
}
