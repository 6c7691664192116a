package com.daldavia.applications.common.configuration.listener;

/**
 * A configuration whose parameter changes are reported to ConfigurationParameterListener.
 */
public interface ConfigurationParameterObserved
{
}
