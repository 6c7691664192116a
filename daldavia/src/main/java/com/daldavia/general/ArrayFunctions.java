/*
 * Stateless array helpers, reached through the shared instance(): finding a unique element by
 * identity, choosing by comparator, looking up by key and joining arrays.
 */
package com.daldavia.general;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;

public class ArrayFunctions {
    protected static final ArrayFunctions INSTANCE = new ArrayFunctions();

    public static ArrayFunctions instance() {
        return INSTANCE;
    }

    /**
     * The first element that occurs exactly once (by identity), or null.
     */
    @SafeVarargs
    public final <CC> CC getFirstNotRepeated(CC... array) {
        // Compares every element with every other using ==, so it takes n*n steps. For {a, b, a,
        // c}, a counts 2 and b counts 1, which gives b. A lone null element also returns null, the
        // same as no match.
        for (CC elem : array) {
            int count = 0;
            for (CC other : array)
                if (elem == other)
                    count++;
            if (count == 1)
                return elem;
        }
        return null;
    }

    /**
     * The least element by the comparator; the first of equal ones.
     */
    @SafeVarargs
    public final <C> C chooseBest(Comparator<C> selector, C... elems) {
        C result = null;
        // Index 0 is taken without a comparison, so the comparator never sees the null start
        // value. An empty array returns null.
        for (int ii = 0; ii < elems.length; ii++)
            if ((ii == 0) || (selector.compare(elems[ii], result) < 0))
                result = elems[ii];
        return result;
    }

    public <RR> int getFirstIndexOfEquals(RR[] items, RR item, Function<RR, ?> keyFunction) {
        // The key of item is computed once, and Objects.equals lets a null key match a null key.
        // With String::length, items {"ab", "cde"} and item "xy", the key 2 matches index 0.
        Object key = keyFunction.apply(item);
        for (int ii = 0; ii < items.length; ii++)
            if (Objects.equals(keyFunction.apply(items[ii]), key))
                return ii;
        return -1;
    }

    public boolean isEmpty(int[] array) {
        return (array == null) || (array.length == 0);
    }

    @SafeVarargs
    public final <C> C[] getArray(C... array) {
        return array;
    }

    @SafeVarargs
    public final <C> C[] joinArrays(C[]... arrays) {
        // The result takes the first array's runtime type and the summed length: {1, 2}, {3} and
        // {4, 5} give 5 slots with the first two filled. At least one array is needed.
        C[] result = Arrays.copyOf(arrays[0], Arrays.stream(arrays).mapToInt(a -> a.length).sum());
        int pos = arrays[0].length;
        for (int ii = 1; ii < arrays.length; ii++) {
            System.arraycopy(arrays[ii], 0, result, pos, arrays[ii].length);
            pos += arrays[ii].length;
        }
        return result;
    }

    public int[][] joinArrays(int[][] array1, int[][] array2) {
        // Only row references are copied, so the rows are shared with the inputs.
        int[][] result = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }
}
