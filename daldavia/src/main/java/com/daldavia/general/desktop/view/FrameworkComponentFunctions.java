package com.daldavia.general.desktop.view;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Framework state of components.
 */
public class FrameworkComponentFunctions {

    /**
     * Client property of a root pane that is true while its window is in dark mode.
     */
    public static final String DARK_MODE = "FrameworkComponentFunctions.DARK_MODE";

    protected static final FrameworkComponentFunctions _instance = new FrameworkComponentFunctions();

    public static FrameworkComponentFunctions instance() {
        return _instance;
    }

    public void setDarkMode(JComponent rootPane, boolean value) {
        rootPane.putClientProperty(DARK_MODE, value);
    }

    public boolean isDarkMode(Component comp) {
        JRootPane rootPane = (comp == null) ? null : SwingUtilities.getRootPane(comp);
        return (rootPane != null) && Boolean.TRUE.equals(rootPane.getClientProperty(DARK_MODE));
    }
}
