/*
 * Collects key/value pairs in call order and replays them into a new HashMap, LinkedHashMap or
 * TreeMap on every build call. The builder can be reused, so each build reflects all puts made so
 * far.
 */
package org.xx.armory.commons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MapBuilder<K, V> {

	private static class Entry<K, V> {

		private K key;

		private V value;

		public Entry(K key, V value)
		{
			this.key = key;
			this.value = value;
		}

		public K getKey()
		{
			return this.key;
		}

		public V getValue()
		{
			return this.value;
		}
	}

	/**
	 * Duplicates are kept here and resolved only when a map is filled.
	 */
	private List<Entry<K, V>> entries = new ArrayList<>();

	public MapBuilder()
	{

	}

	public MapBuilder<K, V> put(K key, V value)
	{
		this.entries.add(new Entry<>(key, value));
		return this;
	}

	public HashMap<K, V> buildHashMap()
	{
		HashMap<K, V> ret = new HashMap<>();
		fillMap(this.entries, ret);
		return ret;
	}

	public LinkedHashMap<K, V> buildLinkedHashMap()
	{
		LinkedHashMap<K, V> ret = new LinkedHashMap<>();
		fillMap(this.entries, ret);
		return ret;
	}

	public TreeMap<K, V> buildTreeMap()
	{
		// A null comparator makes the TreeMap use the keys' natural ordering.
		return buildTreeMap(null);
	}

	public TreeMap<K, V> buildTreeMap(Comparator<? super K> comparator)
	{
		TreeMap<K, V> ret = new TreeMap<>(comparator);
		fillMap(this.entries, ret);
		return ret;
	}

	private static <K, V> void fillMap(List<Entry<K, V>> src, Map<K, V> dst)
	{
		for (Entry<K, V> entry : src) {
			// Entries replay in put order, so a later duplicate wins: put("a", 1).put("a", 2)
			// yields a=2.
			dst.put(entry.getKey(), entry.getValue());
		}
	}
}
