package com.daldavia.applications.common.configuration.listener;

/**
 * Told when a configuration parameter changes.
 */
public interface ConfigurationParameterListener
{
    <CC> void configurationParameterChanged(ConfigurationParameterObserved observed, String label, CC oldValue, CC newValue);
}
