package com.daldavia.general.getters;

import java.util.function.Supplier;

/**
 * Computes its value once, on the first get(), even when several threads ask at once.
 */
public class LazyHolder<T> {
    protected Supplier<T> _supplier;
    protected volatile boolean _computed;
    protected T _value;

    public LazyHolder(Supplier<T> supplier) {
        _supplier = supplier;
    }

    public T get() {
        if (!_computed) {
            synchronized (this) {
                if (!_computed) {
                    _value = _supplier.get();
                    _computed = true;
                }
            }
        }
        return _value;
    }
}
