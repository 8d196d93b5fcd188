package org.xx.armory.vfs;

import java.util.Date;
import java.util.Set;

/**
 * Class {@code FileObject} represents a file object's information.
 */

public interface FileObject {

	/**
	 * File ID.
	 * 
	 * @return {@link Long long}
	 */
	long getId();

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
	 * File size.
	 * 
	 * @return {@link Long long}
	 */
	long getSize();

	/**
	 * File name used as content name. length <= {@value FileSystemProvider#MAX_NAME_SIZE}
	 * 
	 * @return {@link String}
	 */
	String getName();

	/**
	 * Long description. length <= {@value FileSystemProvider#MAX_DESCRIPTION_SIZE}
	 * 
	 * @return {@link String}
	 */
	String getDescription();

	/**
	 * Short summary. length <= {@value FileSystemProvider#MAX_SUMMARY_SIZE}
	 * 
	 * @return {@link String}
	 */
	String getSummary();

	/**
	 * Last write time.
	 * 
	 * @return {@link Date}
	 */
	Date getLastWriteTime();

	/**
	 * File attributes.
	 * 
	 * @return {@link Set} of {@link FileObjectAttr}
	 */
	Set<FileObjectAttr> getAttrs();

	/**
	 * Parent file/directory ID.
	 * 
	 * @return {@link Long long}
	 */
	long getParentId();
}
