/*
 * One double that code can change in place through any shared reference.
 */
package com.daldavia.general.number;

/**
 * Mutable boxed double.
 */
public class DoubleReference {
    public double _value;

    public DoubleReference(double value) {
        _value = value;
    }
}
