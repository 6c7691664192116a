/*
 * Forwards basic map operations to an insertion-ordered map that permits null values. A subclass
 * may postpone creating the map. Until init runs, every operation but toString fails on the null
 * map.
 */
package com.daldavia.general.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a map that accepts null values.
 */
public class MapWrapper<K, V> {
    protected Map<K, V> _map;

    public MapWrapper() {
        this(true);
    }

    /**
     * With false, the subclass must call init itself.
     */
    protected MapWrapper(boolean init) {
        // With false, a subclass can set its own fields first and then call init or an override of
        // it.
        if (init)
            init();
    }

    protected void init() {
        // LinkedHashMap keeps keys in insertion order for keySet, entrySet and toString.
        _map = new LinkedHashMap<>();
    }

    public V get(K key) {
        return _map.get(key);
    }

    public V put(K key, V value) {
        return _map.put(key, value);
    }

    public V remove(K key) {
        return _map.remove(key);
    }

    public Set<K> keySet() {
        return _map.keySet();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return _map.entrySet();
    }

    @Override
    public String toString() {
        // Prints "null" when the map has not been created yet.
        return String.valueOf(_map);
    }
}
