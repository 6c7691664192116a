package com.daldavia.general.view.internationalization.window;

/**
 * A window that shows a wait cursor during long tasks.
 */
public interface GenInternationalizedWindow {

    public void changeToWaitCursor();

    public void revertChangeToWaitCursor();
}
