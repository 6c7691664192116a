/*
 * Combines Swing's Border with ZoomInterface into one zoomable border type.
 */
package com.daldavia.general.desktop.view.zoom;

import com.daldavia.general.zoom.ZoomInterface;

import javax.swing.border.Border;

public interface ZoomBorder extends Border, ZoomInterface {
}
