package com.daldavia.general.progress;

/**
 * Receiver of the progress of a child operation (completed fraction from 0 to 1).
 */
public interface UpdatingProgress {

    void up_childStarts();

    void up_updateProgressFromChild(double completedFraction);

    void up_childEnds();

    OperationCancellation up_getOperationCancellation();

    void up_setDebug(boolean debug);
}
