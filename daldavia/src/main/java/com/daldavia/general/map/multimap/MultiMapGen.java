package com.daldavia.general.map.multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Named entries, each indexing the same values by its own key. The constructor does not call
 * init; subclasses do.
 */
public abstract class MultiMapGen<VV, EE extends MultiMapMapEntry<?, VV>> {
    protected Map<String, EE> mapByName;

    protected void init() {
        mapByName = fillMultiMapMapEntryMap();
    }

    protected Map<String, EE> fillMultiMapMapEntryMap() {
        return createMap();
    }

    protected <K, V> Map<K, V> createMap() {
        return new LinkedHashMap<>();
    }

    protected abstract <K> EE createEmptyMultiMapMapEntry(Class<K> keyClass, Function<VV, K> keyGetter);

    protected <K> EE createMultiMapMapEntry(String name, Class<K> keyClass, Function<VV, K> keyGetter) {
        EE result = createEmptyMultiMapMapEntry(keyClass, keyGetter);
        result.setName(name);
        return result;
    }

    protected void addMultiMapMapEntry(Map<String, EE> map, String name, EE entry) {
        map.put(name, entry);
    }

    /**
     * Stores a new empty entry in map (which may not be mapByName yet) and returns it.
     */
    protected <K> EE addMultiMapMapEntry(Map<String, EE> map, String name, Class<K> keyClass, Function<VV, K> keyGetter) {
        EE result = createMultiMapMapEntry(name, keyClass, keyGetter);
        addMultiMapMapEntry(map, name, result);
        return result;
    }

    public Map<String, EE> getMapByName() {
        return mapByName;
    }

    /**
     * The named entry's map viewed with keys of keyClass; null when there is no such name.
     */
    @SuppressWarnings("unchecked")
    public <K> Map<K, VV> getMapByName(String name, Class<K> keyClass) {
        EE entry = getMultiMapEntry(name);
        return (entry == null) ? null : (Map<K, VV>) entry.getMap();
    }

    public EE getMultiMapEntry(String name) {
        return mapByName.get(name);
    }

    public <K> VV get(String name, K key) {
        EE entry = getMultiMapEntry(name);
        return (entry == null) ? null : entry.getMap().get(key);
    }

    public void put(VV value) {
        for (EE entry : mapByName.values())
            entry.put(value);
    }

    public void remove(VV value) {
        for (EE entry : mapByName.values())
            entry.getMap().values().removeIf(v -> v == value);
    }

    public boolean renameMapEntryName(String oldName, String newName) {
        EE entry = getMultiMapEntry(oldName);
        if ((entry == null) || mapExists(newName))
            return false;
        renameMapEntryName(entry, oldName, newName);
        return true;
    }

    protected void renameMapEntryName(EE entry, String oldName, String newName) {
        mapByName.remove(oldName);
        mapByName.put(newName, entry);
        entry.setName(newName);
    }

    protected boolean canRemoveEntryNameMap(String name) {
        return true;
    }

    /**
     * Removes the named entry and lets the others drop what they hold under that name.
     */
    public boolean removeEntryByName(String name) {
        if (!mapExists(name) || !canRemoveEntryNameMap(name))
            return false;
        mapByName.remove(name);
        for (EE entry : mapByName.values())
            entry.removeName(name);
        return true;
    }

    public boolean mapExists(String name) {
        return (name != null) && mapByName.containsKey(name);
    }

    public Collection<String> getNames() {
        return new ArrayList<>(mapByName.keySet());
    }

    /**
     * Empties every entry; the names stay.
     */
    public void clear() {
        for (EE entry : mapByName.values())
            entry.getMap().clear();
    }

    /**
     * Drops every entry added since init.
     */
    public void clearAll() {
        mapByName = fillMultiMapMapEntryMap();
    }
}
