/*
 * String tests shared through one stateless instance.
 */
package com.daldavia.general.string;

public class StringFunctions {
    protected static final StringFunctions INSTANCE = new StringFunctions();

    public static StringFunctions instance() {
        return INSTANCE;
    }

    public boolean isEmpty(String value) {
        // Null counts as empty, but a string of blanks such as " " does not.
        return (value == null) || value.isEmpty();
    }
}
