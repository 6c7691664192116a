package com.daldavia.general.arrays.impl;

import com.daldavia.general.changestate.ChangeableState;

import java.util.Arrays;

/**
 * Array that grows by a fixed increment as elements are added.
 */
public abstract class ResizableArrayImpl<T> implements ChangeableState<ResizableArrayImpl<T>> {
    protected T[] _array;
    protected int _size;
    protected int _increment;

    protected ResizableArrayImpl(int initialCapacity, int increment) {
        _array = createArray(initialCapacity);
        _increment = increment;
    }

    protected abstract T[] createArray(int numElems);

    protected abstract ResizableArrayImpl<T> createEmptyCopy();

    /**
     * Returns the index of the added element.
     */
    public int add(T elem) {
        if (_size == _array.length)
            _array = Arrays.copyOf(_array, _array.length + _increment);
        _array[_size] = elem;
        return _size++;
    }

    public T get(int index) {
        return _array[index];
    }

    /**
     * Exactly the elements, with no unused slots.
     */
    public T[] getArray() {
        T[] result = createArray(_size);
        System.arraycopy(_array, 0, result, 0, _size);
        return result;
    }

    /**
     * Takes that's size and element references.
     */
    @Override
    public void changeState(ResizableArrayImpl<T> that) {
        _array = Arrays.copyOf(that._array, that._array.length);
        _size = that._size;
    }

    @Override
    public ResizableArrayImpl<T> copyState() {
        ResizableArrayImpl<T> result = createEmptyCopy();
        result.changeState(this);
        return result;
    }
}
