package org.xx.armory.vfs;

/**
 * Interface {@code FileSystemContext} defines contexts used for {@link FileSystemProvider}.
 */

public interface FileSystemContext {

	/**
	 * @return the fileSystemProvider
	 */
	FileSystemProvider getFileSystemProvider();

	/**
	 * @param fileSystemProvider
	 *            the fileSystemProvider to set
	 */
	void setFileSystemProvider(FileSystemProvider fileSystemProvider);
}
