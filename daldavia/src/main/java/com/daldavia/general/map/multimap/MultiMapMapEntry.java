package com.daldavia.general.map.multimap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * One named map of a multimap: its values keyed by keyGetter(value).
 */
public class MultiMapMapEntry<KK, VV> {
    protected String _name;
    protected Function<VV, KK> _keyGetter;
    protected Map<KK, VV> _map = new LinkedHashMap<>();

    public MultiMapMapEntry(Class<KK> keyClass, Function<VV, KK> keyGetter) {
        _keyGetter = keyGetter;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setKeyGetter(Function<VV, KK> keyGetter) {
        _keyGetter = keyGetter;
    }

    public Map<KK, VV> getMap() {
        return _map;
    }

    public void put(VV value) {
        _map.put(_keyGetter.apply(value), value);
    }

    /**
     * Called when the entry named name is removed from the multimap; nothing to do here.
     */
    public void removeName(String name) {
    }
}
