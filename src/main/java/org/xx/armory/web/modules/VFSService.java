/*
 * Serves a stored file's bytes by id, but only when the caller's hash matches the hash of the
 * file's name and id; otherwise it returns FileObjectContent.NULL. The provider is injected
 * through setFileSystemProvider and get reads through it, so it must be set before get is called.
 */
package org.xx.armory.web.modules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xx.armory.bindings.Param;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.services.AbstractService;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectContent;
import org.xx.armory.vfs.FileSystemContext;
import org.xx.armory.vfs.FileSystemProvider;

@SuppressWarnings("unused")
public final class VFSService extends AbstractService implements FileSystemContext {
    private FileSystemProvider vfs;

    /**
     * getter of the File object.
     *
     * @param hash
     *     the file's hash, used as validating
     * @param fileId
     *     the file ID to load
     * @param sctx
     *     the service context
     *
     * @return the file
     */
    public final FileObjectContent get(@Param("hash") final String hash, @Param("file-id") final long fileId,
                                       final ServiceContext sctx) {
        // A wrong hash and a missing file both leave fo null, so the caller cannot tell the two
        // cases apart.
        final FileObject fo = this.getFileSystemProvider().load(fileId)
                .filter(fob -> MiscUtils.uniqueHash(new Object[]{fob.getName(), fob.getId()}).equals(hash))
                .orElse(null);
        if (fo != null) {
            try {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Offset 0 with Long.MAX_VALUE as the length asks for the whole file, and all of
                // it is buffered in memory.
                this.getFileSystemProvider().readContent(fileId, 0L, Long.MAX_VALUE, new ContentHandler() {
                    @Override
                    public void read(final InputStream stream) throws IOException {
                        IOUtils.copy(stream, buffer);
                        buffer.flush();
                    }
                });
                // The size comes from the file's metadata, not from the length of the buffer that
                // was read.
                return new FileObjectContent(fo.getName(), fo.getLastWriteTime(), 0L, fo.getSize(), buffer.toByteArray());
            }
            catch (final IOException ex) {
                // Read failures are rethrown as ServiceException with the IOException as cause.
                throw new ServiceException(ex);
            }
        }
        else {
            return FileObjectContent.NULL;
        }
    }

    @Override
    public FileSystemProvider getFileSystemProvider() {
        return this.vfs;
    }

    @Override
    public void setFileSystemProvider(final FileSystemProvider provider) {
        this.vfs = provider;
    }
}
