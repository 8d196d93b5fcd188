package org.xx.armory.docs;

/**
 * 文本。
 */
public class Text {

	private final String text;

	private final String className;

	/**
	 * 构造器。
	 * @param text Text, not null.
	 * @param className Class name(s), separated by whitespace; may be null.
	 */
	public Text(String text, String className) {
		this.text = text;
		this.className = className;
	}

	public String getText() {
		return text;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String toString() {
		return text;
	}
}
