/*
 * Describes one condition inside a dynamic SQL segment: the parameter it tests, the kind of test,
 * the SQL text to emit and an optional value. Parameter name, type and text are required, while
 * value may be null. Equality and hashing use only the dynamic type and parameter name, so two
 * items testing the same parameter the same way count as duplicates even with different text.
 */
package org.xx.armory.db.tools.autodb;

import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObject;

/**
 * 动态语句条件项。
 */
public final class DbDynamicTextItem extends ParsedObject {
	/**
	 * 参数名。
	 */
	private final String parameterName;
	/**
	 * 值。
	 */
	private final String value;
	/**
	 * 动态文本类型。
	 */
	private final DynamicTextType dynamicType;
	/**
	 * 语句文本。
	 */
	private final String text;

	/**
	 * 构建新对象。
	 *
	 * @param lineInfo 定位信息。
	 * @param parameterName 参数名。
	 * @param value 参数值。
	 * @param dynamicType 动态文本类型。
	 * @param text 语句文本。
	 */
	public DbDynamicTextItem(final LineInfo lineInfo, final String parameterName, final String value, final DynamicTextType dynamicType, final String text) {
		super(lineInfo);

		// Only these three are null-checked; value is stored unchecked, so getValue can return
		// null.
		if (parameterName == null) {
			throw new NullPointerException("parameterName");
		}
		if (dynamicType == null) {
			throw new NullPointerException("dynamicType");
		}
		if (text == null) {
			throw new NullPointerException("text");
		}

		this.parameterName = parameterName;
		this.dynamicType = dynamicType;
		this.text = text;
		this.value = value;
	}

	/**
	 * 返回参数名。
	 *
	 * @return 参数名。
	 */
	public String getParameterName() {
		return this.parameterName;
	}

	/**
	 * 返回值。
	 *
	 * @return 如果为枚举参数，则返回枚举值，否则为null值。
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * 返回动态文本类型。
	 *
	 * @return 动态文本类型。
	 */
	public DynamicTextType getDynamicType() {
		return this.dynamicType;
	}

	/**
	 * 返回语句文本。
	 *
	 * @return 语句文本。
	 */
	public String getText() {
		return this.text;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		var result = 1;
		// Type is folded in first, then parameter name; text and value are left out to stay
		// consistent with equals.
		result = prime * result + ((this.dynamicType == null) ? 0 : this.dynamicType.hashCode());
		result = prime * result + ((this.parameterName == null) ? 0 : this.parameterName.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final var other = (DbDynamicTextItem)obj;
		// Enum constants are singletons, so identity comparison is enough here.
		if (this.dynamicType != other.dynamicType) {
			return false;
		}
		// Null-aware comparison of parameter names; after the constructor check neither side is
		// null in practice.
		if (this.parameterName == null) {
			if (other.parameterName != null) {
				return false;
			}
		} else
			if (!this.parameterName.equals(other.parameterName)) {
				return false;
			}

		return true;
	}

	@Override
	public String toString() {
		// The value field is not included in this string.
		return "DbDynamicTextItem [parameterName=" + this.parameterName + ", dynamicType=" + this.dynamicType + ", text=" + this.text + "]";
	}
}
