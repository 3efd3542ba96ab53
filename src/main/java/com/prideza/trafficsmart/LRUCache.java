package com.prideza.trafficsmart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries: putting one more drops the least recently used.
 * Safe when several threads use it.
 */
public class LRUCache<K, V> {
	private final LinkedHashMap<K, V> map;

	public LRUCache(final int maxSize) {
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}
}
