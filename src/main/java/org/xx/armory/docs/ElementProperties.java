package org.xx.armory.docs;

import java.util.HashMap;
import java.util.Map;

/**
 * 元素属性（样式），如 font-size、text-align。
 */
public class ElementProperties {

	private final Map<String, Object> values = new HashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * 合并属性。
	 * @param base Inherited properties; not changed.
	 * @param overrides Properties overriding earlier ones in turn; null entries are skipped.
	 * @return New properties.
	 */
	public static ElementProperties extend(ElementProperties base, ElementProperties... overrides) {
		ElementProperties ret = new ElementProperties();
		ret.values.putAll(base.values);
		for (ElementProperties p : overrides) {
			if (p != null) {
				ret.values.putAll(p.values);
			}
		}
		return ret;
	}

	/**
	 * @return The value as a string, null when absent.
	 */
	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * @return The numeric value, 0 when absent or not a number.
	 */
	public float getFloat(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).floatValue() : 0;
	}

	/**
	 * @return The numeric value, 0 when absent or not a number.
	 */
	public int getInteger(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}
}
