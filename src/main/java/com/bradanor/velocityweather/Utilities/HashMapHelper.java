/*
 * Walks a map's entries and collects every key whose value matches the one given.
 */
package com.bradanor.velocityweather.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Reverse look-ups in maps.
 */
public final class HashMapHelper {

    private HashMapHelper() {
    }

    /** Every key that maps to the value. */
    public static <K, V> Collection<K> getKeysByValue(Map<K, V> map, V value) {
        // Entries are matched with Objects.equals, so a null value finds keys mapped to null. No
        // match gives an empty list, never null.
        Collection<K> keys = new ArrayList<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (Objects.equals(entry.getValue(), value)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }
}
