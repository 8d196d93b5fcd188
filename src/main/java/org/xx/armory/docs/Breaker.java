/*
 * A line break: a Text whose content is one newline.
 */
package org.xx.armory.docs;

/**
 * 换行。
 */
public class Breaker extends Text {

	public Breaker() {
		super("\n", null);
	}
}
