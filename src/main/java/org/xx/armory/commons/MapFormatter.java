package org.xx.armory.commons;

import java.util.Formattable;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Formatter for string containing property placeholders.
 */
public class MapFormatter
{

	private MapFormatter()
	{
	}

	/**
	 * Keys may hold letters, digits, '_', '-' and spaces. Other placeholders, such as "${a.b}",
	 * stay in the result as literal text.
	 */
	static final Pattern PLACEHOLDER =
		Pattern.compile("\\$\\{([a-zA-Z0-9_\\- ]+)\\}", Pattern.DOTALL);

	/**
	 * Formats the string with the given property mapping functions.
	 *
	 * @param fmt The string need formatting.
	 * @param mappingFunction The mapping function.
	 * @return The format result.
	 */
	public static String format(String fmt, Function<String, Object> mappingFunction)
	{
		if (fmt == null) {
			return "";
		}
		// Blank input returns before the mapping function is checked, so a null function passes
		// here.
		if (StringUtils.isBlank(fmt)) {
			return fmt;
		}

		Validators.notNull(mappingFunction, "mappingFunction");

		Matcher m = PLACEHOLDER.matcher(fmt);
		StringBuilder ret = new StringBuilder();
		int regionStart = 0;

		while (m.find()) {
			ret.append(fmt.substring(regionStart, m.start()));

			// "Hi ${ name }!" with name -> "Bob" gives "Hi Bob!". A null value drops the
			// placeholder entirely.
			String key = m.group(1).trim();
			Object value = mappingFunction.apply(key);

			if (value != null) {
				if (value instanceof Formattable) {
					ret.append(String.format("%s", value));
				}
				else {
					ret.append(value.toString());
				}
			}

			regionStart = m.end();
		}

		ret.append(fmt.substring(regionStart));

		return ret.toString();
	}
}
