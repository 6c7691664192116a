/*
 * A function of three arguments, the three-argument counterpart of Function.
 */
package com.daldavia.general.functional.interfaces;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
    R apply(A a, B b, C c);
}
