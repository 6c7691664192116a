/*
 * Stateless list helpers reached through one shared instance: one pulls chosen records out of a
 * list, the other compares two lists by content.
 */
package com.daldavia.general.collection.functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ListOperationFunctions {
    protected static final ListOperationFunctions INSTANCE = new ListOperationFunctions();

    public static ListOperationFunctions instance() {
        return INSTANCE;
    }

    /**
     * Removes the records at those indices from list and returns them, in index order.
     */
    public <RR> List<RR> getListOfSelectedRecordsRemovingThem(List<RR> list, int[] indices) {
        // Duplicates are dropped and the indices sorted, so {3,1,3} selects record 1 then record
        // 3; an out-of-range index throws in get before anything is removed.
        int[] sorted = Arrays.stream(indices).distinct().sorted().toArray();
        List<RR> result = new ArrayList<>();
        for (int index : sorted)
            result.add(list.get(index));
        // Removing from the highest index down keeps the lower indices still to remove valid.
        for (int ii = sorted.length - 1; ii >= 0; ii--)
            list.remove(sorted[ii]);
        return result;
    }

    public <RR> boolean checkContentsEquals(List<RR> list1, List<RR> list2) {
        // True when both are null or hold equal elements in the same order.
        return Objects.equals(list1, list2);
    }
}
