package org.xx.armory.vfs;

/**
 * Class {@code FileObjectAttr} enumerates file attributes.
 */

public enum FileObjectAttr {

	/**
	 * READONLY
	 */
	READONLY(0x01L),

	/**
	 * HIDDEN
	 */
	HIDDEN(0x02L),

	/**
	 * SUB_DIRECTORY
	 */
	SUB_DIRECTORY(0x10L);

	/**
	 * Each attribute is a distinct bit, so a set of attributes can be OR-ed into one long mask.
	 */
	private long value;

	private FileObjectAttr(long value) {
		this.value = value;
	}

	/**
	 * Numeric value.
	 * 
	 * @return long
	 */
	public final long value() {
		return value;
	}
}
