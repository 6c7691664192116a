package com.daldavia.general.desktop.mouse;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Which mouse button is down; valid in press and drag handlers.
 */
public class MouseFunctions {

    public static boolean isMainButtonPressed(MouseEvent evt) {
        return (evt.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0;
    }

    public static boolean isRightButtonPressed(MouseEvent evt) {
        return (evt.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0;
    }
}
