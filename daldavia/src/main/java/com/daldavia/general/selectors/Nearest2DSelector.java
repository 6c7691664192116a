package com.daldavia.general.selectors;

import com.daldavia.general.functional.interfaces.TriFunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

public class Nearest2DSelector {
    protected static final Nearest2DSelector INSTANCE = new Nearest2DSelector();

    public static Nearest2DSelector instance() {
        return INSTANCE;
    }

    /**
     * Tries the offsets (dx, dy) up to maxDelta, nearest first from (0, 0). Each candidate is
     * limiter(delta(elem, dx, dy)), the limiter being optional; the first one that selector maps to non-null gives the result.
     * Null if none does.
     */
    public <C> C getNearestSuitable(C elem, UnaryOperator<C> selector, UnaryOperator<C> limiter,
                                    TriFunction<C, Integer, Integer, C> delta, int maxDelta) {
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -maxDelta; dx <= maxDelta; dx++)
            for (int dy = -maxDelta; dy <= maxDelta; dy++)
                offsets.add(new int[] {dx, dy});
        offsets.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));

        for (int[] offset : offsets) {
            C candidate = delta.apply(elem, offset[0], offset[1]);
            C result = selector.apply((limiter == null) ? candidate : limiter.apply(candidate));
            if (result != null)
                return result;
        }
        return null;
    }
}
