package com.daldavia.general.changestate.staterevertible;

import com.daldavia.general.changestate.ChangeableState;

import java.util.ArrayList;
import java.util.List;

/**
 * Records snapshots of elements before they change, so the whole set of changes can be undone.
 */
public class AtomicReversionList {
    protected List<Runnable> _reverters = new ArrayList<>();

    public <C extends ChangeableState<C>> void add(C elem) {
        C savedState = elem.copyState();
        _reverters.add(() -> elem.changeState(savedState));
    }

    /**
     * Newest first, so an element recorded several times ends in its oldest recorded state.
     */
    public void revert() {
        for (int ii = _reverters.size() - 1; ii >= 0; ii--)
            _reverters.get(ii).run();
    }

    public void clear() {
        _reverters.clear();
    }

    public boolean isEmpty() {
        return _reverters.isEmpty();
    }
}
