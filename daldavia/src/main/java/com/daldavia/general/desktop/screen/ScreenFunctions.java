package com.daldavia.general.desktop.screen;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Screen geometry.
 */
public class ScreenFunctions {

    /**
     * Bounds of the screen that holds comp (the default screen when comp is null or not shown),
     * less the task bars when withoutInsets is true.
     */
    public static Rectangle getScreenSize(Component comp, boolean withoutInsets) {
        GraphicsConfiguration gc = (comp == null) ? null : comp.getGraphicsConfiguration();
        if(gc == null)
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle result = new Rectangle(gc.getBounds());
        if(withoutInsets) {
            Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            result.x += in.left;
            result.y += in.top;
            result.width -= in.left + in.right;
            result.height -= in.top + in.bottom;
        }
        return result;
    }
}
