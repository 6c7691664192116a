/*
 * Null-safe property reads through the shared instance().
 */
package com.daldavia.general;

import java.util.function.Function;

public class NullFunctions {
    protected static final NullFunctions INSTANCE = new NullFunctions();

    public static NullFunctions instance() {
        return INSTANCE;
    }

    public <CC, RR> RR getIfNotNull(CC obj, Function<CC, RR> getter) {
        // Delegates with null as the default value.
        return getIfNotNull(obj, getter, null);
    }

    /**
     * defaultValue when obj or the result is null.
     */
    public <CC, RR> RR getIfNotNull(CC obj, Function<CC, RR> getter, RR defaultValue) {
        // The getter runs only for a non-null obj, so getIfNotNull(null, String::length, 0) gives
        // 0 without calling length.
        RR result = (obj == null) ? null : getter.apply(obj);
        return (result == null) ? defaultValue : result;
    }
}
