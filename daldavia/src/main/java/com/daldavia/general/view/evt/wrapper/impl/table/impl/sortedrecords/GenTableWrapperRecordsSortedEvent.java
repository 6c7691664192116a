/*
 * Marks a table wrapper's records as sorted and carries a list state context over the row type;
 * its type code is the single bit 1L << 19, above the moved and deleted codes.
 */
package com.daldavia.general.view.evt.wrapper.impl.table.impl.sortedrecords;

import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;

public class GenTableWrapperRecordsSortedEvent<RR, TT>
        extends GenTableWrapperRecordsModifiedEventBase<RR, TT, ListStateContextBase<RR>> {
    public static final long EVENT_TYPE = 0b1000_0000_0000_0000_0000L;

    public GenTableWrapperRecordsSortedEvent() {
        super(EVENT_TYPE);
    }
}
