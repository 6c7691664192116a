package com.daldavia.general.view.internationalization.window;

/**
 * The texts of a language could not be loaded or applied.
 */
public class InternException extends Exception {

    public InternException(String message, Throwable cause) {
        super(message, cause);
    }
}
