/*
 * The two kinds of action that a MainWindowEvent can carry.
 */
package com.daldavia.applications.libmorphing.view.mainwindow.evt.enums;

public enum MainWindowEventType {
    IMPORT_FACES,
    EXPORT_FACES
}
