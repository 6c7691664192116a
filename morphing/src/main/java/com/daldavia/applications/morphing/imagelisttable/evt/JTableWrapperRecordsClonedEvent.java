package com.daldavia.applications.morphing.imagelisttable.evt;

import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;

/**
 * The selected records of the table are to be cloned; getPrevious() holds the selection.
 */
public class JTableWrapperRecordsClonedEvent<RR, TT>
        extends GenTableWrapperRecordsModifiedEventBase<RR, TT, ListStateContextBase<RR>> {
    /**
     * A single bit, 1L << 34, distinct from the moved, deleted and sorted bits.
     */
    public static final long EVENT_TYPE = 1L << 34;

    public JTableWrapperRecordsClonedEvent() {
        super(EVENT_TYPE);
    }
}
