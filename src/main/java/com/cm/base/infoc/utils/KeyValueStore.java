/*
 * A thin HashMap wrapper: put replaces an existing value, and get returns null for an absent key.
 * It is not synchronized.
 */
package com.cm.base.infoc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 键值存储
 */
public final class KeyValueStore<K, V> {

    private final Map<K, V> map = new HashMap<>();

    public void put(K key, V value) {
        map.put(key, value);
    }

    public V get(K key) {
        return map.get(key);
    }
}
