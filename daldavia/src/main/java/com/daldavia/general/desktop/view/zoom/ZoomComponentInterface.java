/*
 * A zoomable component contract: hooks named for before and after attribute copying, a switch to a
 * zoom UI, and getting or setting the ComponentUI.
 */
package com.daldavia.general.desktop.view.zoom;

import com.daldavia.general.zoom.ZoomInterface;

import javax.swing.plaf.ComponentUI;

public interface ZoomComponentInterface extends ZoomInterface {

    public void initBeforeCopyingAttributes();

    public void initAfterCopyingAttributes();

    public void switchToZoomUI();

    public ComponentUI getUI();
    public void setUI( ComponentUI ui );
}
