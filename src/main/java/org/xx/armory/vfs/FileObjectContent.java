package org.xx.armory.vfs;

import java.util.Date;

import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.commons.Validators;

/**
 * Class {@code FileObjectContent} defines a range of content and the total content size.
 */

public final class FileObjectContent {

	/**
	 * An NULL instance, which means NOT exists.
	 */
	public static final FileObjectContent NULL = new FileObjectContent();

	private final String name;
	private final long date;
	private final long start;
	private final long end;
	private final long total;
	private final byte[] content;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            Content name. Not blank
	 * @param date
	 *            Last write time
	 * @param start
	 *            Range start >= 0
	 * @param total
	 *            Total content >= start + content length
	 * @param content
	 *            Byte array content
	 */
	public FileObjectContent(String name, Date date, long start, long total, byte[] content) {

		this.name = Validators.notBlank(name, "name").trim();
		this.date = Validators.notNull(date, "date").getTime();
		this.start = Validators.greaterThanOrEqual(start, "start", 0L);
		// Null content becomes an empty array, so end equals start and getSize() is 0.
		this.content = content != null ? content : new byte[0];
		// End is exclusive: start 10 with 5 bytes gives end 15, and total must then be at least
		// 15.
		this.end = start + this.content.length;
		this.total = Validators.greaterThanOrEqual(total, "total", this.end);
	}

	/**
	 * NULL is told apart from a real empty file only by its empty name, which isValid() and
	 * isEmpty() test.
	 */
	private FileObjectContent() {

		this.name = "";
		this.date = DateTimeUtils.minValue().getTime();
		this.start = 0;
		this.end = 0;
		this.content = new byte[0];
		this.total = 0;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return the date
	 */
	public final Date getDate() {
		// A new Date is built on each call, so callers cannot change the stored time.
		return new Date(date);
	}

	/**
	 * @return the start
	 */
	public final long getStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public final long getEnd() {
		return end;
	}

	/**
	 * @return The content size.
	 */
	public final long getSize() {
		return content.length;
	}

	/**
	 * @return the total
	 */
	public final long getTotal() {
		return total;
	}

	/**
	 * @return the content
	 */
	public final byte[] getContent() {
		// The array is returned as held; writes to it change this instance.
		return content;
	}

	/**
	 * @return If {@code this} holds a partial file.
	 */
	public final boolean isPartial() {
		// Partial when the range does not begin at 0 or does not cover the total: start 0, 5
		// bytes, total 8 is partial.
		return start != 0 || content.length != total;
	}

	/**
	 * @return {@code true} if file content is empty (NOT {@link #NULL}).
	 */
	public final boolean isEmpty() {
		return !name.isEmpty() && content.length == 0;
	}

	/**
	 * @return {@code true} if {@code !name.isEmpty()}
	 */
	public final boolean isValid() {
		return !name.isEmpty();
	}

	@Override
	public final int hashCode() {
		// Hash and equality use the name only, so two ranges of the same content compare equal.
		return name.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {

		if (obj instanceof FileObjectContent) {
			FileObjectContent other = (FileObjectContent) obj;
			return name.equals(other.name);
		}

		return false;
	}

	@Override
	public final String toString() {
		return "FileObjectContent{name=" + name + ",size=" + getSize() + ",range=(" + start + "-" + end + "/" + total
				+ ")}";
	}
}
