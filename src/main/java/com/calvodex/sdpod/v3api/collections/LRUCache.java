/*
 * Bounded map that evicts by access order.
 */
package com.calvodex.sdpod.v3api.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxEntries entries and drops the least recently used one when full.
 * Safe for use from several threads.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LRUCache(int maxEntries)
	{
		// The third argument selects access order, so get and put move an entry to the tail, and
		// the head is the least recently used. With maxEntries 2: put a, put b, get a, put c
		// evicts b.
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// LinkedHashMap calls this after each insertion, and returning true drops the head.
		// Because only one entry is dropped per insertion, the size goes back to maxEntries after
		// each put.
		return size() > maxEntries;
	}

	@Override
	public synchronized V get(Object key)
	{
		return super.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key)
	{
		return super.containsKey(key);
	}

	@Override
	public synchronized V put(K key, V value)
	{
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key)
	{
		return super.remove(key);
	}
}
