package com.daldavia.applications.common.configuration.application;

/**
 * What an InternationalizedJFrame keeps in the program's configuration: language, zoom, dark mode
 * and the bounds of each window; and where it asks for the latest version.
 */
public interface InternationalizedWindowConfiguration extends BaseApplicationConfigurationInterface {

    String getLanguage();

    void setLanguage(String language);

    void setZoomFactor(double zoomFactor);

    boolean getDarkMode();

    void setDarkMode(boolean darkMode);

    /**
     * "x,y,width,height" of the named window, or null when not kept yet.
     */
    String getWindowBounds(String windowName);

    void setWindowBounds(String windowName, String bounds);

    /**
     * Version of the running program, as "1.2.3".
     */
    String getApplicationVersion();

    /**
     * URL that answers the latest version of the program as plain text.
     */
    String getNewVersionQueryUrl();
}
