/*
 * Numeric helpers on doubles, shared through one stateless instance: mean, tolerant comparison,
 * clamping, null-tolerant max and min, and rounding to int.
 */
package com.daldavia.general.number;

public class DoubleFunctions {
    protected static final DoubleFunctions INSTANCE = new DoubleFunctions();

    public static DoubleFunctions instance() {
        return INSTANCE;
    }

    public double abs(double value) {
        return Math.abs(value);
    }

    public double aritmeticMean(double... values) {
        double sum = 0.0;
        for (double value : values)
            sum += value;
        // With no values the sum is 0.0 and the length 0, so the mean is NaN; for 1, 2 and 6 it is
        // 9.0 / 3 = 3.0.
        return sum / values.length;
    }

    public boolean isClose(double value1, double value2, double tolerance) {
        // The tolerance bound is inclusive, so isClose(1.0, 1.5, 0.5) is true; any NaN operand
        // gives false.
        return Math.abs(value1 - value2) <= tolerance;
    }

    /**
     * Clamps value to [lower, upper].
     */
    public double limit(double value, double lower, double upper) {
        // When lower exceeds upper the result is always lower, e.g. limit(5, 10, 0) gives 10.
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * The other value when one is null.
     */
    public Double max(Double value1, Double value2) {
        // Both null gives null.
        return (value1 == null) ? value2 : ((value2 == null) ? value1 : Double.valueOf(Math.max(value1, value2)));
    }

    public Double min(Double value1, Double value2) {
        return (value1 == null) ? value2 : ((value2 == null) ? value1 : Double.valueOf(Math.min(value1, value2)));
    }

    public int maxInt(double value1, double value2) {
        // The larger value is chosen before rounding, so maxInt(2.4, 2.6) gives 3.
        return round(Math.max(value1, value2));
    }

    public int minInt(double value1, double value2) {
        return round(Math.min(value1, value2));
    }

    public int round(double value) {
        // Math.round rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(value);
    }

    /**
     * -1, 0 or 1; 0 for 0.
     */
    public int sgn(double value) {
        // NaN also gives 0, because Math.signum returns NaN and the int cast of NaN is 0.
        return (int) Math.signum(value);
    }
}
