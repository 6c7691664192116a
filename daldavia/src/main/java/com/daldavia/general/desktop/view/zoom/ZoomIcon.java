/*
 * A zoomable Icon that can report whether color inversion is allowed and active, and accept an
 * icon supplying inverted colors.
 */
package com.daldavia.general.desktop.view.zoom;

import com.daldavia.general.zoom.ZoomInterface;

import javax.swing.Icon;

public interface ZoomIcon extends Icon, ZoomInterface {

    public boolean areColorsInverted();

    public void setIconWithInvertedColors(Icon iconWithInvertedColors);

    public boolean canInvertColors();

    public void setCanInvertColors(boolean canInvertColors);
}
