package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * 段落，由文本依次组成。
 */
public class Paragraph extends ArrayList<Text> implements Block {

	private final String className;

	/**
	 * 构造器。
	 * @param className Class name(s), separated by whitespace; may be null.
	 */
	public Paragraph(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}
}
