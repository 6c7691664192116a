/*
 * Tests a multi-map in which each element holds one value per named map, with every value derived
 * from the master map A through translators. Ctx multiplies a master value by its factor to get a
 * named value and divides to go back, so under B, with factor 10, the master 3 is 30. The test
 * adds elements under the master and under another name, adds, renames and removes names, removes
 * an element and clears everything. After each step it checks that lookups by any name reach the
 * same element.
 */
package com.daldavia.general.map.multimap.dynamic.deductible;

import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapMapEntry;

import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeductibleDynamicMultiMapTest {

    static class Ctx extends DeductibleDynamicMultiMapMapEntryContext<Integer> {
        Ctx(String name, int factor) {
            super(name);
            setFromMasterTranslator(v -> v * factor);
            // Integer division: a named value that is not a multiple of the factor loses the
            // remainder on its way to the master, so 55 under factor 10 gives 5.
            setToMasterTranslator(v -> v / factor);
        }
    }

    static class IntMap extends DeductibleDynamicMultiMap<Integer, DeductibleDynamicMultiMapElementBase<Integer>, Ctx> {
        IntMap() {
            super(Integer.class, "A");
        }

        @Override
        protected DeductibleDynamicMultiMapElementBase<Integer> createEmptyMultiValue() {
            return new DeductibleDynamicMultiMapElementBase<>();
        }

        @Override
        protected Integer initialTranslationFromMasterKey(DynamicMultiMapMapEntry<Integer, DeductibleDynamicMultiMapElementBase<Integer>, Ctx> dmme,
                                                          Integer masterElement, DeductibleDynamicMultiMapElementBase<Integer> value) {
            // Fills a new name's value from the master through that name's translator, which is
            // why D later finds master 5 under 10.
            return getFromMasterMapper(dmme).apply(masterElement);
        }

        @Override
        protected void logInsertion(Integer masterElement, DeductibleDynamicMultiMapElementBase<Integer> result) {
        }
    }

    @Test
    void mapsStayInStep() {
        IntMap map = new IntMap();
        map.addMapByName("A", new Ctx("A", 1));
        map.addMapByName("B", new Ctx("B", 10));

        DeductibleDynamicMultiMapElementBase<Integer> three = map.addNewElement("A", 3);
        // Added under B, so 50 is divided by 10 to give master 5.
        DeductibleDynamicMultiMapElementBase<Integer> five = map.addNewElement("B", 50);
        assertSame(three, map.get("B", 30));
        assertSame(five, map.getMasterElement(5));
        assertEquals(50, five.get("B"));

        // a name added later is filled from the master
        map.addMapByName("D", new Ctx("D", 2));
        assertSame(five, map.get("D", 10));

        assertTrue(map.renameMapEntryName("B", "C"));
        assertFalse(map.mapExists("B"));
        assertFalse(map.mapExists(null));
        assertSame(three, map.get("C", 30));
        assertEquals(30, three.get("C"));
        // The renamed map moves to the end of the names, after D.
        assertEquals(List.of("A", "D", "C"), List.copyOf(map.getNames()));
        // values added after the rename are keyed by their element under the new name
        DeductibleDynamicMultiMapElementBase<Integer> seven = map.addNewElement("C", 70);
        assertSame(seven, map.get("C", 70));
        assertSame(seven, map.get("A", 7));

        assertFalse(map.removeEntryByName("A"), "the master cannot be removed");
        assertTrue(map.removeEntryByName("C"));
        // Removing a name also drops its value from every element.
        assertNull(three.get("C"));
        assertNull(map.getMapByName("C", Integer.class));

        // Removing an element takes it out of every name's map; other elements stay.
        map.remove(three);
        assertNull(map.get("A", 3));
        assertNull(map.get("D", 6));
        assertSame(five, map.get("A", 5));

        map.clearAll();
        // clearAll drops the names too, the master included.
        assertTrue(map.getNames().isEmpty());
    }
}
