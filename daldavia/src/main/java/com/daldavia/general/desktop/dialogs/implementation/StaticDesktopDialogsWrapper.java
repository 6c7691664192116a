package com.daldavia.general.desktop.dialogs.implementation;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Static Swing dialogs, for use before the dialogs wrapper is set up.
 */
public class StaticDesktopDialogsWrapper {

    public static void showMessageDialog(Component parent, Object message, String title, int messageType, Icon icon) {
        JOptionPane.showMessageDialog(parent, message, title, messageType, icon);
    }
}
