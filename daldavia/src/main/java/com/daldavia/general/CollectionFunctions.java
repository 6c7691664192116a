/*
 * Stateless list helpers: building a mutable list, reading by index with null in place of an
 * exception, and reading the last element.
 */
package com.daldavia.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionFunctions {
    protected static final CollectionFunctions INSTANCE = new CollectionFunctions();

    public static CollectionFunctions instance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final <C> List<C> createList(C... elems) {
        // Copied into an ArrayList so the result can grow, which a fixed-size Arrays.asList view
        // cannot.
        return new ArrayList<>(Arrays.asList(elems));
    }

    /**
     * Null for a null list, a null index or an index out of range.
     */
    public <C> C get(List<C> list, Integer index) {
        return ((list == null) || (index == null) || (index < 0) || (index >= list.size())) ? null : list.get(index);
    }

    public <C> C getLastOf(List<C> list) {
        // Returns null both for an empty list and for a null last element. The list itself must
        // not be null.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
