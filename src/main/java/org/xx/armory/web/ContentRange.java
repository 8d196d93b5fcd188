package org.xx.armory.web;

import org.xx.armory.commons.Validators;

/**
 * Class {@code ContentRange} represents a content range data structure.
 * 
 * <pre>
 * Content range header is like: bytes start-end/total, i.e.:
 *    bytes 0-100/1024
 * </pre>
 * 
 * <b>All</b> values are 0-based.
 * 
 */
public final class ContentRange {

	/** ContentRange.NULL reference */
	private static final ContentRange NULL = new ContentRange(-1, -1, 0);

	private final long start;
	private final long end;
	private final long total;

	/**
	 * Constructor.
	 * 
	 * @param start
	 *            0-based
	 * @param end
	 *            0-based and inclusive, end < total
	 * @param total
	 *            Total bytes
	 */
	private ContentRange(long start, long end, long total) {

		// With zero total every range is empty: start becomes 0 and end -1, or start stays -1 for
		// NULL, so NULL stays invalid.
		if (total == 0) {
			this.start = start >= 0 ? 0 : -1;
			this.end = -1;
			this.total = total;
		} else {
			this.start = start;
			this.end = end;
			this.total = total;
		}
	}

	/**
	 * @return The null range, whose {@link #isValid()} is {@code false}
	 */
	public static ContentRange nullRange() {
		return NULL;
	}

	/**
	 * Construct a new ContentRange from start, end and total
	 * 
	 * @param start
	 *            0-based
	 * @param end
	 *            0-based and inclusive
	 * @param total
	 *            Must > end
	 * @return new created {@link ContentRange} instance
	 * @throws IllegalArgumentException
	 *             if parameter invalid
	 */
	public static ContentRange range(long start, long end, long total) {

		// end may equal start - 1 to mean an empty range; total must exceed end, so range(0, -1,
		// 0) is accepted.
		return new ContentRange(
				Validators.greaterThanOrEqual(start, "start", 0L),
				Validators.greaterThanOrEqual(end, "end", start - 1),
				Validators.greaterThan(total, "total", end));
	}

	/**
	 * @param total
	 *            Must >= 0
	 * @return fully content range from 0 to total (exclusive)
	 */
	public static ContentRange fullRange(long total) {

		Validators.greaterThanOrEqual(total, "total", 0L);
		// fullRange(1024) gives bytes 0-1023/1024; fullRange(0) gives an empty but valid range.
		return new ContentRange(0, total - 1, total);
	}

	/**
	 * @return 0-based start or -1 if NULL
	 */
	public final long getStart() {
		return start;
	}

	/**
	 * @return 0-based and inclusive end or -1 if size == 0 or NULL
	 */
	public final long getEnd() {
		return end;
	}

	/**
	 * @return Total content size or 0 if NULL
	 */
	public final long getTotal() {
		return total;
	}

	/**
	 * @return Range content size (end - start + 1).<br>
	 * 		  	   0 if total is not greater than 0.
	 */
	public final long size() {
		// end is inclusive, so 0-100 holds 101 bytes.
		if (total > 0)
			return end - start + 1;
		return 0;
	}

	/**
	 * @return The start and total not less than 0 and end not less than start - 1
	 */
	public final boolean isValid() {

		// NULL fails here because its start is -1.
		return total >= 0 && start >= 0 && end >= start - 1;
	}

	/**
	 * @return The range is [0..total - 1]
	 */
	public final boolean isFull() {
		return isValid() && start == 0 && end == total - 1;
	}

	/**
	 * @return end == start - 1
	 */
	public final boolean isEmpty() {
		return isValid() && (start - 1) == end;
	}

	/**
	 * @return The start == 0
	 */
	public final boolean atStart() {
		return isValid() && start == 0;
	}

	/**
	 * @return The end == total - 1
	 */
	public final boolean atEnd() {
		// With total 0, end -1 equals total - 1, so an empty range counts as at the end.
		return isValid() && end == total - 1;
	}

	/**
	 * @return bytes start-end/total
	 */
	public final String toRFCString() {

		if (isValid()) {
			// An empty range yields an empty string, since start-end cannot express zero bytes.
			if (!isEmpty())
				return String.format("bytes %d-%d/%d", start, end, total);
		}
		return "";
	}

	@Override
	public final String toString() {
		return toRFCString();
	}
}
