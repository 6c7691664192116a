/*
 * Marks a table wrapper's records as moved and carries a list state context over the row type; its
 * type code is the single bit 1L << 17, below the deleted and sorted codes.
 */
package com.daldavia.general.view.evt.wrapper.impl.table.impl.moverecords;

import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;

public class GenTableWrapperRecordsMovedEvent<RR, TT>
        extends GenTableWrapperRecordsModifiedEventBase<RR, TT, ListStateContextBase<RR>> {
    public static final long EVENT_TYPE = 0b10_0000_0000_0000_0000L;

    public GenTableWrapperRecordsMovedEvent() {
        super(EVENT_TYPE);
    }
}
