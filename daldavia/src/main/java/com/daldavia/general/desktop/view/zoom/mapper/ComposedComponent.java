package com.daldavia.general.desktop.view.zoom.mapper;

import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * A component with inner children that maps them itself when components are replaced.
 */
public interface ComposedComponent {

    public Dimension getInternalSize();

    public Rectangle getInternalBounds();

    public MapResizeRelocateComponentItem getResizeRelocateInfo();
}
