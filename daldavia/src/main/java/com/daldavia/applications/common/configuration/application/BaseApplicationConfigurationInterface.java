package com.daldavia.applications.common.configuration.application;

/**
 * What every program's configuration offers to the shared framework.
 */
public interface BaseApplicationConfigurationInterface {

    double getZoomFactor();

    String getDefaultLanguageBaseConfigurationFolder();
}
