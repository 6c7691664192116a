package com.daldavia.general.exceptions;

/**
 * Thrown by a method that must not be called on this object.
 */
public class IllegalCallException extends RuntimeException {

    public IllegalCallException(String message) {
        super(message);
    }
}
