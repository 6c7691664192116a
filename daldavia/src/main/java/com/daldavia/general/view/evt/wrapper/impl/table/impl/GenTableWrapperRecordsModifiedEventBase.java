/*
 * Table event carrying two list states, from before and after a change to the records, so a
 * listener can compare them.
 */
package com.daldavia.general.view.evt.wrapper.impl.table.impl;

import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

/**
 * The records of a wrapped table were modified; the payload holds the list state before and after.
 */
public class GenTableWrapperRecordsModifiedEventBase<RR, TT, LS extends ListStateContextBase<RR>>
        extends GenComponentWrapperEvent<TT, GenTableWrapperRecordsModifiedEventBase.Data<LS>> {

    /**
     * Has no setters: both states are given once, at construction.
     */
    public static class Data<LS> {
        protected LS _previous;
        protected LS _after;

        public Data(LS previous, LS after) {
            _previous = previous;
            _after = after;
        }

        public LS getPrevious() {
            return _previous;
        }

        public LS getAfter() {
            return _after;
        }
    }

    /**
     * There is no fixed EVENT_TYPE here, unlike the drop-files and new-current events; each caller
     * supplies the type.
     */
    public GenTableWrapperRecordsModifiedEventBase(long eventType) {
        super(eventType);
    }
}
