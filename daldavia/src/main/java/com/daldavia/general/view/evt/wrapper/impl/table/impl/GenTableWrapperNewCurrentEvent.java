package com.daldavia.general.view.evt.wrapper.impl.table.impl;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

/**
 * Another row of a wrapped table became the current one; the payload holds its index.
 */
public class GenTableWrapperNewCurrentEvent<RR, TT>
        extends GenComponentWrapperEvent<TT, GenTableWrapperNewCurrentEvent.Data> {
    /**
     * Single-bit event type, bit 33.
     */
    public static final long EVENT_TYPE = 1L << 33;

    public static class Data {
        protected int _newCurrentRow;

        public Data(int newCurrentRow) {
            _newCurrentRow = newCurrentRow;
        }

        public int getNewCurrentRow() {
            return _newCurrentRow;
        }
    }

    public GenTableWrapperNewCurrentEvent() {
        super(EVENT_TYPE);
    }
}
