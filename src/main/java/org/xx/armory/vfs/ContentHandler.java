package org.xx.armory.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class {@code ContentHandler} is used to handle binary content of {@linkplain FileObject
 * FileObjects}.
 */

public interface ContentHandler {

	/**
	 * Write the blob content to output stream. Override this method to provide writing logic.
	 * 
	 * @param outputStream
	 *            {@link OutputStream}
	 * @throws IOException
	 *             If I/O error occurs.
	 */
	default void write(OutputStream outputStream) throws IOException {
	}

	/**
	 * Read the blob content from input stream. Override this method to provide reading logic.
	 * 
	 * @param inputStream
	 *            {@link InputStream}
	 * @throws IOException
	 *             If I/O error occurs.
	 */
	default void read(InputStream inputStream) throws IOException {
	}
}
