package com.daldavia.general.map;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BiConsumer;

public class MapFunctions {
    protected static final MapFunctions INSTANCE = new MapFunctions();

    public static MapFunctions instance() {
        return INSTANCE;
    }

    /**
     * Visits a snapshot of the entries, so the action may change the map.
     */
    public <K, V> void browseMap(Map<K, V> map, BiConsumer<K, V> action) {
        for (Map.Entry<K, V> entry : new ArrayList<>(map.entrySet()))
            action.accept(entry.getKey(), entry.getValue());
    }
}
