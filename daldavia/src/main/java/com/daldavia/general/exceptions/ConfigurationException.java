package com.daldavia.general.exceptions;

/**
 * Checked exception for a configuration that cannot be created, read or written.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
