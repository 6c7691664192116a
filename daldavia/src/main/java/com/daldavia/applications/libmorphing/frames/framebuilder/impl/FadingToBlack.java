/*
 * Turns a transition fraction into a color multiplier: FADE_TO_BLACK returns 1 minus the fraction,
 * FADE_FROM_BLACK returns the fraction unchanged, and ONLY_BLACK returns 0 for any fraction.
 */
package com.daldavia.applications.libmorphing.frames.framebuilder.impl;

import java.util.function.UnaryOperator;

public enum FadingToBlack {
    FADE_TO_BLACK(factor -> 1.0 - factor),
    FADE_FROM_BLACK(UnaryOperator.identity()),
    ONLY_BLACK(factor -> 0.0);

    private UnaryOperator<Double> factorCalculatorFunction;

    private FadingToBlack(UnaryOperator<Double> factorCalculatorFunction) {
        this.factorCalculatorFunction = factorCalculatorFunction;
    }

    public double getFactor(double fraction) {
        // The result is not clamped, so a fraction of 1.5 gives -0.5 under FADE_TO_BLACK.
        return factorCalculatorFunction.apply(fraction);
    }
}
