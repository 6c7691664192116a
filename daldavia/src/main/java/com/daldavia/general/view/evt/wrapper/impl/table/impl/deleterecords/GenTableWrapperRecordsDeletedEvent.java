/*
 * Marks a table wrapper's records as deleted and carries a list state context over the row type;
 * its type code is the single bit 1L << 18, distinct from the moved and sorted codes.
 */
package com.daldavia.general.view.evt.wrapper.impl.table.impl.deleterecords;

import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;

public class GenTableWrapperRecordsDeletedEvent<RR, TT>
        extends GenTableWrapperRecordsModifiedEventBase<RR, TT, ListStateContextBase<RR>> {
    public static final long EVENT_TYPE = 0b100_0000_0000_0000_0000L;

    public GenTableWrapperRecordsDeletedEvent() {
        super(EVENT_TYPE);
    }
}
