/*
 * Static int helpers: clamping, lenient parsing and scaling values by a zoom factor with floor,
 * ceiling or rounding.
 */
package com.daldavia.general.number;

public class IntegerFunctions {

    /**
     * Clamps value to [min, max].
     */
    public static int limit(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int max(int value1, int value2) {
        return Math.max(value1, value2);
    }

    /**
     * Null when str is not an integer.
     */
    public static Integer parseInt(String str) {
        try {
            // Surrounding blanks are trimmed, so " 42 " gives 42; "4.2" or a null str throws
            // inside the try and yields null.
            return Integer.valueOf(str.trim());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public static int zoomValueFloor(int value, double zoomFactor) {
        // For 7 and 1.5 the product 10.5 gives 10 here, 11 with zoomValueCeil and 11 with
        // zoomValueRound.
        return (int) Math.floor(value * zoomFactor);
    }

    public static int zoomValueCeil(int value, double zoomFactor) {
        return (int) Math.ceil(value * zoomFactor);
    }

    public static int zoomValueRound(double value, double zoomFactor) {
        return (int) Math.round(value * zoomFactor);
    }

    /**
     * Null stays null.
     */
    public static Integer zoomValueInt(Integer value, double zoomFactor) {
        return (value == null) ? null : zoomValueRound(value, zoomFactor);
    }
}
