package com.daldavia.general.threads;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns a lock and getNumConditionsForLock() conditions of it. The constructor does not call init;
 * subclasses call it at the end of theirs.
 */
public abstract class LockAndConditionOwner {
    protected Lock _lock;
    protected Condition[] _conditions;

    protected void init() {
        _lock = new ReentrantLock();
        _conditions = new Condition[getNumConditionsForLock()];
        for (int ii = 0; ii < _conditions.length; ii++)
            _conditions[ii] = _lock.newCondition();
    }

    protected abstract int getNumConditionsForLock();

    protected void lockProcedure(Runnable procedure) {
        _lock.lock();
        try {
            procedure.run();
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Must be called holding the lock.
     */
    protected void ifHasWaitersSignal(int conditionIndex) {
        _conditions[conditionIndex].signalAll();
    }

    /**
     * Must be called holding the lock; waits at most millis for a signal.
     */
    protected void awaitInterrupted(int conditionIndex, long millis) throws InterruptedException {
        _conditions[conditionIndex].await(millis, TimeUnit.MILLISECONDS);
    }
}
