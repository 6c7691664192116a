/*
 * A thin wrapper that forwards list operations to a list chosen by the subclass. It adds a copying
 * getter and a whole-content replace. No method copies or checks the wrapped list except
 * getListCopy and replace.
 */
package com.daldavia.general.list;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list, which getList returns live.
 */
public class ListWrapper<T> {
    protected List<T> _list;

    /**
     * Protected: only subclasses choose the backing list, for example a concurrent one.
     */
    protected ListWrapper(List<T> list) {
        _list = list;
    }

    /**
     * Changes through the returned list show up in the wrapper, and the other way round.
     */
    public List<T> getList() {
        return _list;
    }

    public List<T> getListCopy() {
        return new ArrayList<>(_list);
    }

    /**
     * newContents may be the wrapped list itself.
     */
    public void replace(List<T> newContents) {
        // The copy is taken before clearing, so replace(getList()) keeps its contents instead of
        // emptying itself.
        List<T> contents = new ArrayList<>(newContents);
        _list.clear();
        _list.addAll(contents);
    }

    public void add(T elem) {
        _list.add(elem);
    }

    public void add(int index, T elem) {
        _list.add(index, elem);
    }

    public boolean remove(T elem) {
        return _list.remove(elem);
    }

    public boolean contains(T elem) {
        return _list.contains(elem);
    }

    public T get(int index) {
        return _list.get(index);
    }

    public int indexOf(T elem) {
        return _list.indexOf(elem);
    }

    public int size() {
        return _list.size();
    }
}
