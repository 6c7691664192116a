package com.daldavia.general;

import java.util.Arrays;

/**
 * Static string helpers.
 */
public class StringFunctions {

    /**
     * Lexicographic comparison of two character arrays: 0 when they are equal.
     */
    public static int M_compare(char[] a, char[] b) {
        return( Arrays.compare(a, b) );
    }
}
