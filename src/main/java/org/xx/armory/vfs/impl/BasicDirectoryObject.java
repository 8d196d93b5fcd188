/*
 * Immutable record of one directory: its id, name, owning object id, file type, parent id and
 * child count. Equality and hashing use only the id.
 */
package org.xx.armory.vfs.impl;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.vfs.DirectoryObject;

/**
 * Class {@code BasicDirectoryObject} is a basic implement of {@link DirectoryObject}.
 */

public final class BasicDirectoryObject implements DirectoryObject {

	private final long id;
	private final String name;
	private final long fileType;
	private final long objectId;
	private final long parentId;
	private final long fileCount;

	/**
	 * Takes objectId before fileType, unlike the field order. A null or padded name is stored
	 * trimmed, so null becomes an empty string.
	 */
	public BasicDirectoryObject(long id, String name, long objectId, long fileType, long parentId, long fileCount) {

		this.id = id;
		this.name = StringUtils.trimToEmpty(name);
		this.fileType = fileType;
		this.objectId = objectId;
		this.parentId = parentId;
		this.fileCount = fileCount;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getFileType() {
		return fileType;
	}

	@Override
	public long getObjectId() {
		return objectId;
	}

	@Override
	public long getParentId() {
		return parentId;
	}

	@Override
	public long getFileCount() {
		return fileCount;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XORing its high and low halves, as Long.hashCode
		// does.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof BasicDirectoryObject))
			return false;
		BasicDirectoryObject other = (BasicDirectoryObject) obj;

		return id == other.id;
	}

	@Override
	public String toString() {

		return "BasicDirectoryObject {id = " + id + "}";
	}
}
