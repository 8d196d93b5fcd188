package org.xx.armory.vfs.impl;

import java.util.Date;
import java.util.Set;

import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;

/**
 * Class {@code BasicFileObject} is a basic implement of {@link FileObject}.
 */

public class BasicFileObject implements FileObject {

	/**
	 * Neither equals nor hashCode is overridden here, so instances compare by identity, unlike
	 * BasicDirectoryObject.
	 */
	private final long id;
	private final long fileType;
	private final long objectId;
	private final String name;
	private final long size;
	private final String description;
	private final String summary;
	private final Date lastWriteTime;
	private final Set<FileObjectAttr> attrs;
	private final long parentId;

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            File ID.
	 * @param objectId
	 *            File object ID.
	 * @param fileType
	 *            File type.
	 * @param name
	 *            File name.
	 * @param size
	 *            File size.
	 * @param description
	 *            Detailed description.
	 * @param summary
	 *            Brief description.
	 * @param lastWriteTime
	 *            Last writing time.
	 * @param attrs
	 *            File attributes.
	 * @param parentId
	 *            Parent ID.
	 */
	public BasicFileObject(
			long id,
			long objectId,
			long fileType,
			String name,
			long size,
			String description,
			String summary,
			Date lastWriteTime,
			Set<FileObjectAttr> attrs,
			long parentId) {

		// Values are stored as given, with no null checks, trimming or length checks; null
		// strings, date or attrs reach the getters unchanged. As in BasicDirectoryObject, objectId
		// precedes fileType.
		this.id = id;
		this.objectId = objectId;
		this.fileType = fileType;
		this.name = name;
		this.size = size;
		this.description = description;
		this.summary = summary;
		this.lastWriteTime = lastWriteTime;
		this.attrs = attrs;
		this.parentId = parentId;
	}

	/**
	 * @return the id
	 */
	@Override
	public final long getId() {
		return id;
	}

	/**
	 * @return the fileType
	 */
	@Override
	public final long getFileType() {
		return fileType;
	}

	/**
	 * @return the objectId
	 */
	@Override
	public final long getObjectId() {
		return objectId;
	}

	/**
	 * @return the size
	 */
	@Override
	public final long getSize() {
		return size;
	}

	/**
	 * @return the name
	 */
	@Override
	public final String getName() {
		return name;
	}

	/**
	 * @return the description
	 */
	@Override
	public final String getDescription() {
		return description;
	}

	/**
	 * @return the summary
	 */
	@Override
	public final String getSummary() {
		return summary;
	}

	/**
	 * @return the lastWriteTime
	 */
	@Override
	public final Date getLastWriteTime() {
		// The Date passed to the constructor is returned itself, so changes by either side are
		// seen by the other.
		return lastWriteTime;
	}

	/**
	 * @return the attrs
	 */
	@Override
	public final Set<FileObjectAttr> getAttrs() {
		// The set passed to the constructor is returned itself, not a copy.
		return attrs;
	}

	/**
	 * @return the parentId
	 */
	@Override
	public final long getParentId() {
		return parentId;
	}
}
