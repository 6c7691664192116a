package com.daldavia.applications.libmorphing.view.mainwindow.evt;

import com.daldavia.applications.libmorphing.view.mainwindow.evt.enums.MainWindowEventType;

/**
 * An action of the main window's menus for the controller.
 */
public class MainWindowEvent {

    protected MainWindowEventType _type;

    public MainWindowEvent(MainWindowEventType type) {
        _type = type;
    }

    public MainWindowEventType getType() {
        return _type;
    }
}
