package com.daldavia.general.dialogs.filefilter;

import java.util.HashMap;
import java.util.Map;

/**
 * File filters by index. The general ones use low indices (1 = xml); applications add theirs from 100 up.
 */
public class GenericFileFilterChooser {

    public static final int XML = 1;

    protected Map<Integer, GenericFileFilter> _filters = new HashMap<>();

    protected GenericFileFilterChooser() {
        putFilter(XML, new GenericFileFilter("XML files (*.xml)", "xml"));
    }

    protected void putFilter(int index, GenericFileFilter filter) {
        _filters.put(index, filter);
    }

    public GenericFileFilter getGenericFileFilter(int index) {
        return _filters.get(index);
    }
}
