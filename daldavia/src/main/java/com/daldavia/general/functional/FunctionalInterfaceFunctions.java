package com.daldavia.general.functional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public class FunctionalInterfaceFunctions {
    protected static final FunctionalInterfaceFunctions INSTANCE = new FunctionalInterfaceFunctions();

    public static FunctionalInterfaceFunctions instance() {
        return INSTANCE;
    }

    /**
     * The first non-null result of the suppliers, asked in order; null if none.
     */
    @SafeVarargs
    public final <C> C getFirst(Supplier<C>... suppliers) {
        for (Supplier<C> supplier : suppliers) {
            C result = supplier.get();
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * value itself when operator is null.
     */
    public <C> C apply(UnaryOperator<C> operator, C value) {
        return (operator == null) ? value : operator.apply(value);
    }

    @SafeVarargs
    public final <C> List<C> asList(C... elems) {
        return new ArrayList<>(Arrays.asList(elems));
    }

    /**
     * The preprocessors in order, then mapper, then the postprocessors in order. Null lists are
     * skipped.
     */
    @SafeVarargs
    public final <I, O> O map(I value, List<UnaryOperator<I>> preprocessors, Function<I, O> mapper,
                              UnaryOperator<O>... postprocessors) {
        if (preprocessors != null)
            for (UnaryOperator<I> pre : preprocessors)
                value = apply(pre, value);
        O result = mapper.apply(value);
        if (postprocessors != null)
            for (UnaryOperator<O> post : postprocessors)
                result = apply(post, result);
        return result;
    }
}
