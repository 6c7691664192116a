/*
 * The three kinds of event the file panel's buttons send to listeners.
 */
package com.daldavia.general.desktop.view.panels.impl.file;

public enum FileHandlingPanelEventType {
    OPEN,
    SAVE,
    SAVE_AS
}
