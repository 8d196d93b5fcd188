package org.xx.armory.xml;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xx.armory.commons.Validators;

/**
 * Helper class for dealing with XML {@link Attributes}.
 */
public class AttributesHelper {

	/**
	 * Gets the attribute value by name from the attributes provided.
	 *
	 * @param attributes The Attributes.
	 * @param name       The name.
	 *
	 * @return The value which could be an empty string.
	 */
	public static String getString(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");
		// Trimming lets " id " look up the attribute "id".
		name=Validators.notBlank(name, "name").trim();

		// A missing attribute yields "" rather than null.
		return StringUtils.trimToEmpty(attributes.getValue(name));
	}

	/**
	 * Gets the attribute value as an {@code Integer}.
	 *
	 * @param attributes The Attributes.
	 * @param name       Attribute name.
	 *
	 * @return The value which could be null if it's the string "auto".
	 */
	public static Integer getInteger(Attributes attributes, String name) {
		// Gets string value to local
		Validators.notNull(attributes, "attributes");
		name=Validators.notBlank(name, "name").trim();
		// Lower-casing makes "AUTO" count as auto; a missing or blank value becomes "", which
		// parseInt rejects with NumberFormatException.
		String v=StringUtils.trimToEmpty(attributes.getValue(name)).toLowerCase();

		if ("auto".equals(v)) {
			// It's Auto
			return null;
		} else {
			// Convert to integer
			return Integer.parseInt(v);
		}
	}

	/**
	 * Gets the attribute value as a {@code Long}.
	 *
	 * @param attributes The Attributes.
	 * @param name       Attribute name.
	 *
	 * @return The value which could be null if it's the string "auto".
	 */
	public static Long getLong(Attributes attributes, String name) {
		// Gets string value to local
		Validators.notNull(attributes, "attributes");
		name=Validators.notBlank(name, "name").trim();
		// As in getInteger, "auto" in any case gives null, and "" makes parseLong throw.
		String v=StringUtils.trimToEmpty(attributes.getValue(name)).toLowerCase();

		if ("auto".equals(v)) {
			// It's Auto
			return null;
		} else {
			// Convert to long
			return Long.parseLong(v);
		}
	}

	/**
	 * Gets the boolean attribute value.
	 *
	 * @param attributes The Attributes.
	 * @param name       Attribute name.
	 *
	 * @return The value which could be null if it's the string "auto".
	 */
	public static Boolean getBoolean(Attributes attributes, String name) {
		// Gets string value to local
		Validators.notNull(attributes, "attributes");
		name=Validators.notBlank(name, "name").trim();
		// Any case and surrounding blanks are accepted; a missing attribute becomes "", matches no
		// word and is rejected.
		String v=StringUtils.trimToEmpty(attributes.getValue(name)).toLowerCase();

		if ("auto".equals(v)) {
			// It's Auto
			return null;
		} else if ("yes".equals(v) || "1".equals(v) || "true".equals(v) || "on".equals(v)) {
			// Yes
			return true;
		} else if ("no".equals(v) || "0".equals(v) || "false".equals(v) || "off".equals(v)) {
			// No
			return false;
		} else {
			// Unknown value
			throw new IllegalArgumentException("invalid bool value: "+v);
		}
	}

}
