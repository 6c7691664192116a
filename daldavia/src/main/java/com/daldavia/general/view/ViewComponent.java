package com.daldavia.general.view;

/**
 * Toolkit-independent handle of a window or view, used as the parent of dialogs.
 */
public interface ViewComponent extends ReleaseResourcesable {

    public void setVisible(boolean visible);

    public void requestFocus();

    public boolean isFocusable();

    public boolean hasFocus();

    public ViewComponent getParentViewComponent();
}
