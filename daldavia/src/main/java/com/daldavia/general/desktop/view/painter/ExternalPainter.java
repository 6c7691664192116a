package com.daldavia.general.desktop.view.painter;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Paints over a component after the component has painted itself.
 */
public interface ExternalPainter
{
    void paintComponent( Component comp, Graphics grp );
}
