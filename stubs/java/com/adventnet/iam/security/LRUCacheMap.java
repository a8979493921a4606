// Stand-in, written for this project, for the LRU cache map of the request-security library
// (com.adventnet.iam.security), which no registry serves.
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A map of at most maxSize entries that drops the least recently used one when full. An entry
 * expires timeToLive after it was put. Safe for use from several threads.
 */
public class LRUCacheMap<K, V>
{
	private final int maxSize;
	private final long timeToLiveNanos;
	private final Map<K, Entry<V>> entries;

	public LRUCacheMap(int maxSize, int initialCapacity, long timeToLive, TimeUnit unit)
	{
		this.maxSize = maxSize;
		this.timeToLiveNanos = unit.toNanos(timeToLive);
		this.entries = new LinkedHashMap<K, Entry<V>>(initialCapacity, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest)
			{
				return size() > LRUCacheMap.this.maxSize;
			}
		};
	}

	public synchronized V get(Object key)
	{
		Entry<V> entry = entries.get(key);
		if (entry == null)
		{
			return null;
		}
		if (System.nanoTime() - entry.putAt > timeToLiveNanos)
		{
			entries.remove(key);
			return null;
		}
		return entry.value;
	}

	public synchronized V put(K key, V value)
	{
		Entry<V> old = entries.put(key, new Entry<>(value, System.nanoTime()));
		return old == null ? null : old.value;
	}

	private static final class Entry<V>
	{
		final V value;
		final long putAt;

		Entry(V value, long putAt)
		{
			this.value = value;
			this.putAt = putAt;
		}
	}
}
