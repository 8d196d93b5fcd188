/*
 * Collects a parameter's name, type, value, match type, size and directions through setters that
 * return this, so calls can be chained. A subclass then turns the builder into a Parameter. Before
 * that, beforeBuild coerces the value to the Java type its declared type expects. For a STRING
 * type, beforeBuild may instead infer a more specific type from the value. beforeBuild is
 * protected and final, and is left for build implementations to call.
 */
package org.xx.armory.db;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.Validators;

/**
 * 通用额外参数结构，部分数据库引擎有类型需要转换的，可以通过此标识进行处理。
 *
 */
public abstract class ParameterBuilder
{
	private final String        name;
	private       ParameterType type;
	private       Object        value;
	private       MatchType     match;
	private       int           size;
	private       Set<ParameterDirection> directions;

	protected ParameterBuilder(String name, Object value)
	{
		// Any non-null value is stored as its string form, so this constructor yields a STRING
		// parameter whose value stays text.
		this(name, ParameterType.STRING, (value == null) ? null : String.valueOf(value));
	}

	protected ParameterBuilder(String name, ParameterType type, Object value)
	{
		Validators.notNull(type, "type");
		// The name is checked for blankness and then trimmed, so "  id " is stored as "id".
		this.name = Validators.notBlank(name, "name").trim();
		this.type = type;
		this.value = value;
		this.match = MatchType.EXACT;
		this.size = 0;
		// The defaults are exact match, size 0 (no truncation) and input-only direction.
		this.directions = EnumSet.of(ParameterDirection.IN);
	}

	public final String getName()
	{
		return name;
	}

	public final ParameterType getType()
	{
		return type;
	}

	public final ParameterBuilder setType(ParameterType type)
	{
		this.type = type;
		return this;
	}

	public final Object getValue()
	{
		return value;
	}

	public final ParameterBuilder setValue(Object value)
	{
		this.value = value;
		return this;
	}

	public final MatchType getMatch()
	{
		return match;
	}

	public final ParameterBuilder setMatch(MatchType match)
	{
		this.match = match;
		return this;
	}

	public final int getSize()
	{
		return size;
	}

	public final ParameterBuilder setSize(int size)
	{
		this.size = size;
		return this;
	}

	public final Set<ParameterDirection> getDirections()
	{
		return directions;
	}

	@SafeVarargs
	public final ParameterBuilder setDirections(ParameterDirection... directions)
	{
		// Null entries are dropped. If no entries remain, the direction falls back to IN. A null
		// array leaves the current directions unchanged.
		EnumSet<ParameterDirection> ds = EnumSet.noneOf(ParameterDirection.class);
		if (directions != null)
		{
			for (ParameterDirection d : directions)
			{
				if (d != null) ds.add(d);
			}
			this.directions = ds.isEmpty() ? EnumSet.of(ParameterDirection.IN) : ds;
		}
		return this;
	}

	protected final void beforeBuild()
	{
		// nsize is set only for string values, so after this method size holds the final string
		// length, or 0 for every non-string value.
		int nsize = 0;
		if (value != null)
		{
			switch (type)
			{
				case STRING:
				{
					// With size 0 the text keeps its full length. With size 3, "abcdef" becomes
					// "abc" and size becomes 3. A negative size leaves the value as it was and
					// resets size to 0.
					if (value instanceof CharSequence)
					{
						String s = value.toString();
						if (size == 0)
						{
							value = s;
							nsize = s.length();
						}
						else if (size > 0)
						{
							value = StringUtils.left(s, size);
							nsize = size;
						}
					}
					else if (value instanceof Integer)
					{
						// An Integer is widened to Long, so an INTEGER value arrives as a Long,
						// just as the INTEGER case below produces.
						value = ((Integer) value).longValue();
						type = ParameterType.INTEGER;
					}
					else if (value instanceof Long)
					{
						type = ParameterType.INTEGER;
					}
					else if (value instanceof BigDecimal)
					{
						type = ParameterType.DECIMAL;
					}
					else if (value instanceof Float)
					{
						// A Float is widened to Double, matching what the DOUBLE case produces.
						value = ((Float) value).doubleValue();
						type = ParameterType.DOUBLE;
					}
					else if (value instanceof Double)
					{
						type = ParameterType.DOUBLE;
					}
					else if (value instanceof Date)
					{
						type = ParameterType.DATETIME;
					}
					else if (value instanceof Calendar)
					{
						// A Calendar is reduced to its Date, so a DATETIME value ends up as a
						// Date.
						value = ((Calendar) value).getTime();
						type = ParameterType.DATETIME;
					}
					else if (value instanceof Boolean)
					{
						type = ParameterType.BOOLEAN;
					}
					else if (value instanceof byte[])
					{
						type = ParameterType.BINARY;
					}
					else
					{
						// An unrecognised type falls back to its toString text and follows the
						// same size rule as a CharSequence.
						String s = value.toString();
						if (size == 0)
						{
							value = s;
							nsize = s.length();
						}
						else if (size > 0)
						{
							value = StringUtils.left(s, size);
							nsize = size;
						}
					}
					break;
				}
				case START_DATE:
				case START_MONTH:
				case START_YEAR:
				case END_DATE:
				case END_MONTH:
				case END_YEAR:
				case DATETIME:
					// A Date passes unchanged, a Number goes through Converter.toDate, and
					// anything else is parsed from its string form. The START_ and END_ types are
					// only converted to a Date here.
					if (value instanceof Date) break;
					if (value instanceof Number)
					{
						value = Converter.toDate((Number) value);
						break;
					}
					value = Converter.parseDate(String.valueOf(value));
					break;
				case INTEGER:
					if (value instanceof Long) break;
					if (value instanceof Number)
					{
						value = ((Number) value).longValue();
						break;
					}
					// A non-Long Number is truncated, so 3.7 gives 3. Unparsable text becomes 0
					// through NumberUtils.toLong, so "12a" gives 0L.
					value = NumberUtils.toLong(String.valueOf(value));
					break;
				case BOOLEAN:
				{
					if (value instanceof Boolean) break;
					// Only "true", "yes", "on" and "1" (in any case) give true. Everything else,
					// including "0" and "no", gives false.
					String s = String.valueOf(value).toLowerCase();
					value = ("true".equals(s) || "yes".equals(s) || "on".equals(s) || "1".equals(s));
					break;
				}
				case DOUBLE:
					if (value instanceof Double) break;
					if (value instanceof Number)
					{
						value = ((Number) value).doubleValue();
						break;
					}
					// Unparsable text becomes 0.0.
					value = NumberUtils.toDouble(String.valueOf(value));
					break;
				case DECIMAL:
					if (value instanceof BigDecimal) break;
					try
					{
						// The value is converted through its string form, so the Double 0.1
						// becomes BigDecimal 0.1 rather than its exact binary expansion.
						// Unparsable text becomes ZERO.
						value = new BigDecimal(String.valueOf(value));
					}
					catch (NumberFormatException ex)
					{
						value = BigDecimal.ZERO;
					}
					break;
				case BINARY:
					if (value instanceof byte[]) break;
					try
					{
						// The value is read as Base64 text. If decoding fails, the original value
						// is kept, so a BINARY parameter may still hold a String.
						value = Base64.getDecoder().decode(String.valueOf(value));
					}
					catch (IllegalArgumentException e)
					{
						// keep the original value
					}
					break;
			}
		}
		size = nsize;
	}

	public abstract Parameter build();
}
