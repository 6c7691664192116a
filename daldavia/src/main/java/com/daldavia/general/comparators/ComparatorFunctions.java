package com.daldavia.general.comparators;

import java.util.Comparator;

public class ComparatorFunctions {
    protected static final ComparatorFunctions INSTANCE = new ComparatorFunctions();

    public static ComparatorFunctions instance() {
        return INSTANCE;
    }

    /**
     * Non-null elements sort before nulls; two non-null ones are compared by comparator.
     */
    public <CC> Comparator<CC> notNullFirstComparator(Comparator<CC> comparator) {
        return Comparator.nullsLast(comparator);
    }
}
