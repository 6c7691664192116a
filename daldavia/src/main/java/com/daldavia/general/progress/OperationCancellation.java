package com.daldavia.general.progress;

/**
 * Cancellation flag of a running operation: set from the view, polled by the operation.
 */
public class OperationCancellation {
    protected volatile boolean _hasToCancel = false;

    public void M_setHasToCancel(boolean hasToCancel) {
        _hasToCancel = hasToCancel;
    }

    public boolean M_getHasToCancel() {
        return( _hasToCancel );
    }
}
