/*
 * A LinkedHashMap kept in access order that drops its least recently used entry once an insert
 * pushes it past capacity.
 */
package com.dallatec.reader.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap {
	int capacity = 20;

	private int getCapacity() {
		return capacity;
	}

	public LruMap(int capacity) {
		super(capacity, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry eldest) {
		// Capacity 2: put a, put b, get a, put c removes b.
		if (size() > capacity) {
			return true;
		}
		return false;
	}
}
