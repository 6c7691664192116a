package com.daldavia.applications.common.components.internationalization.window;

/**
 * Called when the texts of a window have been loaded and applied.
 */
public interface InternationalizationInitializationEndCallback {

    public void internationalizationInitializationEndCallback();
}
