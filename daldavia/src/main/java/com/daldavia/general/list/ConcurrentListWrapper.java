package com.daldavia.general.list;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe ListWrapper: reads and iteration never see a list half changed.
 */
public class ConcurrentListWrapper<T> extends ListWrapper<T> {

    public ConcurrentListWrapper() {
        super(new CopyOnWriteArrayList<>());
    }

    @Override
    public synchronized void replace(List<T> newContents) {
        super.replace(newContents);
    }
}
