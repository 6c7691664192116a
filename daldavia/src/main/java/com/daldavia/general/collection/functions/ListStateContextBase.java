package com.daldavia.general.collection.functions;

import java.util.List;

/**
 * Snapshot of a list's state: its records, the selected indices and the selected record.
 */
public class ListStateContextBase<RR> {
    protected List<RR> _list;
    protected int[] _selection;
    protected RR _selectedItem;

    public ListStateContextBase(List<RR> list, int[] selection, RR selectedItem) {
        _list = list;
        _selection = selection;
        _selectedItem = selectedItem;
    }

    public List<RR> getList() {
        return _list;
    }

    public int[] getSelection() {
        return _selection;
    }

    public RR getSelectedItem() {
        return _selectedItem;
    }
}
