package org.xx.armory.vfs;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Class {@code FileSystemProvider} defines an interface to access the underlying file system.
 */

public interface FileSystemProvider {

	/** The max name size: {@value} */
	static final int MAX_NAME_SIZE = 200;
	/** The max description size: {@value} */
	static final int MAX_DESCRIPTION_SIZE = 200;
	/** The max summary size: {@value} */
	static final int MAX_SUMMARY_SIZE = 2000;

	/**
	 * Delete one or more sub-files/directories.
	 * 
	 * @param objectId
	 *            Object ID.
	 * @param fileType
	 *            File type.
	 * @return The deleted files count
	 */
	int delete(long objectId, long fileType);

	/**
	 * Delete one matching file/directory.
	 * 
	 * @param objectId
	 *            Object ID.
	 * @param fileType
	 *            File type.
	 * @param name
	 *            File/directory name.
	 * @param parentId
	 *            Parent directory ID.
	 * @return The deleted files count
	 */
	int delete(long objectId, long fileType, String name, long parentId);

	/**
	 * Delete a file/directory using its id.
	 * 
	 * @param id
	 *            The object id.
	 * @return The deleted files count
	 */
	int delete(long id);

	/**
	 * Load one file/directory object.
	 * 
	 * @param objectId
	 *            Object ID.
	 * @param fileType
	 *            File type.
	 * @param name
	 *            File/directory name.
	 * @param parentId
	 *            Parent directory ID.
	 * @return {@link Optional} of {@link FileObject}
	 */
	Optional<FileObject> load(long objectId, long fileType, String name, long parentId);

	/**
	 * Load one file/directory object.
	 * 
	 * @param id
	 *            The object id.
	 * @return {@link Optional} of {@link FileObject}
	 */
	Optional<FileObject> load(long id);

	/**
	 * Call {@link ContentHandler#read(java.io.InputStream)} to read binary content of a file object.
	 * 
	 * @param id
	 *            Id of {@link FileObject}
	 * @param start
	 *            Start offset of the content, inclusive.
	 * @param end
	 *            End offset of the content, exclusive.
	 * @param handler
	 *            instance of {@link ContentHandler}.
	 * @throws IOException
	 *             If I/O error occurs.
	 */
	void readContent(long id, long start, long end, ContentHandler handler)
			throws IOException;

	/**
	 * Call {@link ContentHandler#write(java.io.OutputStream)} to write binary content.
	 * 
	 * @param id
	 *            Id of {@link FileObject}
	 * @param append
	 *            If the written content will be appended.
	 * @param handler
	 *            instance of {@link ContentHandler}.
	 * @throws IOException
	 *             If I/O error occurs.
	 */
	void writeContent(long id, boolean append, ContentHandler handler)
			throws IOException;

	/**
	 * Load all file/directory objects matching fileType, objectId and attrs and return the object info only.
	 * 
	 * @param objectId
	 *            Object ID.
	 * @param fileType
	 *            File type.
	 * @param parentId
	 *            Parent directory ID.
	 * @param attrs
	 *            File attributes.
	 * @return {@link List} of {@link FileObject}
	 */
	List<FileObject> load(long objectId, long fileType, long parentId, Set<FileObjectAttr> attrs);

	/**
	 * Load all directory objects and return the object info only.
	 * 
	 * @param objectId
	 *            Object ID.
	 * @param fileType
	 *            File type.
	 * @param parentId
	 *            Parent directory ID.
	 * @return {@link List} of {@link DirectoryObject}
	 */
	List<DirectoryObject> loadDirectories(long objectId, long fileType, long parentId);

	/**
	 * Create file/directory object.
	 * 
	 * @param id
	 *            Output param, receives the id of the created object.
	 * @param objectId
	 *            Object ID.
	 * @param fileType
	 *            File type.
	 * @param name
	 *            File/directory name.
	 * @param lastWriteTime
	 *            Last write time.
	 * @param description
	 *            long description
	 * @param summary
	 *            short summary
	 * @param parentId
	 *            Parent directory ID.
	 * @param attrs
	 *            File attributes.
	 * @return The result code
	 */
	int create(MutableLong id, long objectId, long fileType, String name, Date lastWriteTime, String description, String summary,
			long parentId, Set<FileObjectAttr> attrs);

	/**
	 * Update one file/directory object.
	 * 
	 * @param id
	 *            The object id.
	 * @param name
	 *            File/directory name.
	 * @param lastWriteTime
	 *            Last write time.
	 * @param description
	 *            long description
	 * @param summary
	 *            short summary
	 * @param attrs
	 *            File attributes.
	 * @return The result code
	 */
	int update(long id, String name, Date lastWriteTime, String description, String summary, Set<FileObjectAttr> attrs);

	/**
	 * Move item content to another location.
	 * 
	 * @param id
	 *            Item content ID.
	 * @param parentId
	 *            New location ID.
	 * @return The result code
	 */
	int move(long id, long parentId);

	/**
	 * Build the file full name using its id.
	 * 
	 * @param id
	 *            {@link FileObject#getId()}
	 * @return The full name
	 */
	String getFullName(long id);
}
