package org.xx.armory.vfs;

/**
 * Class {@code DirectoryObject} represents a directory's information.
 */

public interface DirectoryObject {

	/**
	 * File ID.
	 * 
	 * @return {@link Long long}
	 */
	long getId();

	/**
	 * Object name.
	 * 
	 * @return {@link String}
	 */
	String getName();

	/**
	 * File type value.
	 * 
	 * @return {@link Long long}
	 */
	long getFileType();

	/**
	 * File object ID.
	 * 
	 * @return {@link Long long}
	 */
	long getObjectId();

	/**
	 * Parent file/directory ID.
	 * 
	 * @return {@link Long long}
	 */
	long getParentId();

	/**
	 * Sub-object count.
	 * 
	 * @return {@link Long long}
	 */
	long getFileCount();
}
