package com.daldavia.general.view.internationalization.window;

import com.daldavia.general.exceptions.ConfigurationException;

/**
 * A window whose texts follow the chosen language and that shows a wait cursor during long tasks.
 */
public interface GenInternationalizedWindow {

    public void changeToWaitCursor();

    public void revertChangeToWaitCursor();

    public void changeLanguage(String language) throws ConfigurationException, InternException;
}
