/*
 * Null-aware predicates that compare a value, by its string form, against a single text or a
 * comma-separated list.
 */
package org.xx.armory.db;

/**
 * 常用条件判断。
 *
 */
public final class Conditions
{
	private Conditions()
	{
	}

	/**
	 * 判断value是否为null。
	 *
	 * @param value 判断的值。
	 * @return 是否为null。
	 */
	public static final boolean isNull(Object value)
	{
		return (value == null);
	}

	/**
	 * 判断value是否不为null。
	 *
	 * @param value 判断的值。
	 * @return 是否不为null。
	 */
	public static final boolean isNotNull(Object value)
	{
		return (value != null);
	}

	/**
	 * Null counts as neither empty nor not empty: isEmpty and isNotEmpty both return false for it,
	 * and only isNullOrEmpty returns true.
	 */
	public static final boolean isEmpty(Object value)
	{
		if (value == null) return false;
		return value.toString().isEmpty();
	}

	public static final boolean isNotEmpty(Object value)
	{
		if (value == null) return false;
		return !value.toString().isEmpty();
	}

	public static final boolean isNullOrEmpty(Object value)
	{
		if (value == null) return true;
		return value.toString().isEmpty();
	}

	public static final boolean equals(Object value, String text)
	{
		if (value == null) return false;
		return String.valueOf(value).equals(text);
	}

	/**
	 * Like equals, this returns false for null, so equals and notEquals are not complements when
	 * the value is null.
	 */
	public static final boolean notEquals(Object value, String text)
	{
		if (value == null) return false;
		return !String.valueOf(value).equals(text);
	}

	/**
	 * Each list item is trimmed before comparison but the value is not, so in(5, "1, 5") is true
	 * while in(" 5", "5") is false.
	 */
	public static final boolean in(Object value, String list)
	{
		if ((value != null) && (list != null))
		{
			String[] array = list.split(",");
			String   valueStr = String.valueOf(value);
			for (String str : array)
			{
				if (str.trim().equals(valueStr)) return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * A null value or a null list gives false, so notIn is not the negation of in for those
	 * inputs.
	 */
	public static final boolean notIn(Object value, String list)
	{
		if ((value != null) && (list != null))
		{
			String[] array = list.split(",");
			String   valueStr = String.valueOf(value);
			for (String str : array)
			{
				if (str.trim().equals(valueStr)) return false;
			}
			return true;
		}
		return false;
	}
}
