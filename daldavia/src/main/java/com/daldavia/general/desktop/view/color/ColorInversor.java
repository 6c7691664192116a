/*
 * Recursively inverts the background and foreground colours of a component and of every component
 * inside it.
 */
package com.daldavia.general.desktop.view.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenu;

/**
 * Inverts the colours of a component tree (dark mode); inverting twice gives the original colours.
 */
public class ColorInversor {

    public Color invertColor(Color color) {
        // Each RGB channel becomes 255 minus itself and alpha is kept, so (30, 200, 255) becomes
        // (225, 55, 0).
        return (color == null) ? null :
                new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue(), color.getAlpha());
    }

    public void invertColors(Component comp) {
        if(comp == null)
            return;
        comp.setBackground(invertColor(comp.getBackground()));
        comp.setForeground(invertColor(comp.getForeground()));
        // A JMenu keeps its items in its popup rather than among its own children, so they are
        // reached through getMenuComponents.
        if(comp instanceof JMenu)
            for(Component child: ((JMenu) comp).getMenuComponents())
                invertColors(child);
        else if(comp instanceof Container)
            for(Component child: ((Container) comp).getComponents())
                invertColors(child);
    }
}
