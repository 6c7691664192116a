package com.daldavia.general.changestate;

/**
 * An object whose state can be saved as a snapshot and later put back.
 */
public interface ChangeableState<T> {

    /**
     * Overwrites this object's state with that's.
     */
    void changeState(T that);

    /**
     * A new object holding the current state.
     */
    T copyState();
}
