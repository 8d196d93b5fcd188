/*
 * Stands in for an absent file object: one shared instance reports zero for every id, type and
 * size, empty strings for name, description and summary, no attributes and no last write time.
 */
package org.xx.armory.vfs.impl;

import java.util.Date;
import java.util.EnumSet;

import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;

/**
 * Class {@code NullFileObject} is a singleton implement of {@link FileObject} to present a null object.
 */

public final class NullFileObject implements FileObject {

	/** The NULL file object */
	public static final FileObject INSTANCE = new NullFileObject();

	/**
	 * Private, so INSTANCE stays the only instance.
	 */
	private NullFileObject() {
	}

	@Override
	public final long getId() {
		return 0;
	}

	@Override
	public final long getFileType() {
		return 0;
	}

	@Override
	public final long getObjectId() {
		return 0;
	}

	@Override
	public final long getSize() {
		return 0;
	}

	@Override
	public final String getName() {
		return "";
	}

	@Override
	public final String getDescription() {
		return "";
	}

	@Override
	public final String getSummary() {
		return "";
	}

	@Override
	public final Date getLastWriteTime() {
		// Returns null rather than a date, so callers must check before using it.
		return null;
	}

	@Override
	public final EnumSet<FileObjectAttr> getAttrs() {
		// Returns a new empty set on each call, so a caller that changes it affects no later
		// result.
		return EnumSet.noneOf(FileObjectAttr.class);
	}

	@Override
	public final long getParentId() {
		return 0;
	}
}
