/*
 * Keeps String-to-Object mappings whose keys are case- and whitespace-insensitive. Every keyed
 * operation trims and lowercases the key through regularKey before it reaches the backing
 * ConcurrentSkipListMap, so put(" Name ", 1) followed by get("NAME") returns 1. It also means
 * put("A", 1) followed by put(" a", 2) leaves one entry, a=2. The backing map keeps keys sorted
 * and allows concurrent access, but it rejects null values. Bulk and view methods pass straight
 * through and only ever see the normalized keys.
 */
package org.xx.armory.commons;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The {@link NameObjectBag} contains mappings of object with string names.
 */
public class NameObjectBag
implements Map<String, Object> {

	/**
	 * Holds only keys already normalized by regularKey, so lookups must normalize the same way to
	 * match.
	 */
	private Map<String, Object> data = new ConcurrentSkipListMap<>();

	public NameObjectBag()
	{

	}

	/**
	 * Returns the mapping count of the bag.
	 */
	public final int size()
	{
		return this.data.size();
	}

	/**
	 * True if no mapping exists.
	 */
	public final boolean isEmpty()
	{
		return this.data.isEmpty();
	}

	/**
	 * Tests whether the bag contains a mapping for the specified key.
	 */
	public final boolean containsKey(Object key)
	{
		Validators.notNull(key, "key");
		// Object keys are normalized through toString, so a non-String key matches only if its
		// text, once trimmed and lowercased, equals a stored key.
		return this.data.containsKey(regularKey(key.toString()));
	}

	/**
	 * Tests whether the bag contains the mapping value.
	 */
	public final boolean containsValue(Object value)
	{
		return this.data.containsValue(value);
	}

	public final Object get(Object key)
	{
		Validators.notNull(key, "key");
		return this.data.get(regularKey(key.toString()));
	}

	public final Object getOrDefault(Object key, Object defaultValue)
	{
		Validators.notNull(key, "key");
		return this.data.getOrDefault(regularKey(key.toString()), defaultValue);
	}

	public final Object put(String key, Object value)
	{
		Validators.notNull(key, "key");
		// Returns the previous value stored under the normalized key, or null if there was none.
		return this.data.put(regularKey(key), value);
	}

	public final Object remove(Object key)
	{
		Validators.notNull(key, "key");
		return this.data.remove(regularKey(key.toString()));
	}

	@SuppressWarnings("unlikely-arg-type")
	public final boolean remove(Object key, Object value)
	{
		Validators.notNull(key, "key");
		return this.data.remove(regularKey(key.toString()), value);
	}

	public final Object replace(String key, Object value)
	{
		Validators.notNull(key, "key");
		return this.data.replace(regularKey(key), value);
	}

	public final boolean replace(String key, Object oldValue, Object newValue)
	{
		Validators.notNull(key, "key");
		return this.data.replace(regularKey(key), oldValue, newValue);
	}

	public final void replaceAll(
		BiFunction<? super String, ? super Object, ? extends Object> function)
	{
		// The function receives stored keys, which are already trimmed and lowercased, not the
		// spelling the caller originally passed in.
		this.data.replaceAll(function);
	}

	public final void putAll(Map<? extends String, ? extends Object> m)
	{
		// Routes each entry through put so incoming keys get normalized. Two source keys that
		// differ only by case collapse into one entry, and the later one in iteration order wins.
		m.forEach(this::put);
	}

	public final Object merge(
		String key, Object value,
		BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction)
	{
		Validators.notNull(key, "key");
		return this.data.merge(regularKey(key), value, remappingFunction);
	}

	public final void forEach(BiConsumer<? super String, ? super Object> action)
	{
		this.data.forEach(action);
	}

	public final void clear()
	{
		this.data.clear();
	}

	public final Set<String> keySet()
	{
		// This is a live view of the backing map and holds the normalized keys.
		return this.data.keySet();
	}

	public final Collection<Object> values()
	{
		return this.data.values();
	}

	public final Set<Map.Entry<String, Object>> entrySet()
	{
		return this.data.entrySet();
	}

	public final Object putIfAbsent(String key, Object value)
	{
		Validators.notNull(key, "key");
		return this.data.putIfAbsent(regularKey(key), value);
	}

	public final Object compute(
		String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction)
	{
		Validators.notNull(key, "key");
		return this.data.compute(regularKey(key), remappingFunction);
	}

	public final Object computeIfAbsent(
		String key, Function<? super String, ? extends Object> mappingFunction)
	{
		Validators.notNull(key, "key");
		return this.data.computeIfAbsent(regularKey(key), mappingFunction);
	}

	public final Object computeIfPresent(
		String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction)
	{
		Validators.notNull(key, "key");
		return this.data.computeIfPresent(regularKey(key), remappingFunction);
	}

	private static String regularKey(String key)
	{
		// The key is checked with notBlank before being trimmed and lowercased. For example, " Foo
		// " becomes "foo".
		return Validators.notBlank(key, "key").trim().toLowerCase();
	}
}
