/*
 * Stores a virtual file system in Oracle tables. FS_FILE holds one row per entry with its owner
 * object id, type, name, size, attribute bit mask and parent id. FS_FILE_PATH is a closure table
 * of (ancestor A_ID, descendant D_ID, DEPTH) pairs. FS_FILE_CONTENT holds the bytes of each file.
 * Every public method opens its own Session, binds named parameters written as #name# in the SQL,
 * and either commits its changes or wraps failures in ServiceException or IOException. create and
 * move rebuild a file's ancestry rows in FS_FILE_PATH through updatePath, and the two nested
 * stream classes move content in chunks through the FS_READ_CONTENT and FS_WRITE_CONTENT
 * procedures on the caller's session.
 */
package org.xx.armory.vfs.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbException;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterDirection;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.services.AbstractService;
import org.xx.armory.services.ServiceException;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.DirectoryObject;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;
import org.xx.armory.vfs.FileSystemProvider;

/**
 * FileSystemProvider的Oracle实现.
 */
public class OracleFileSystemProvider extends AbstractService implements FileSystemProvider
{
    /**
     * Parent id of top-level entries. updatePath adds no ancestor rows for it, move accepts it as
     * a destination without a matching FS_FILE row, and getFullName maps it straight to "/".
     */
    private static final long ROOT_ID = 0;

    private Log log = LogFactory.getLog(OracleFileSystemProvider.class);

    /**
     * 转换到文件实体类型对象.
     * @param row    数据行要求从0开始,依次为: {0}file_id,{1}object_id,{2}file_type,{3}name,{4}size,
     *               {5}description,{6}summary,{7}last_write_time,{8}attrs,{9}parent_id.
     * @return       返回BasicFileObject对象.
     */
    private static FileObject toFileObject(final DbRow row)
    {
        Validators.notNull(row, "row");
        // ATTRS at column 8 is a bit mask, decoded into an enum set by attrs(long). Every SELECT
        // list in the load methods must keep this exact column order.
        return new BasicFileObject(
                row.getLong(0),
                row.getLong(1),
                row.getLong(2),
                row.getString(3),
                row.getLong(4),
                row.getString(5),
                row.getString(6),
                row.getDate(7),
                attrs(row.getLong(8)),
                row.getLong(9));
    }

    /**
     * 转换到目录对象类型对象.
     * @param row   数据行要求从0开始,依次为:{0}file_id,{1}name,{2}object_id,{3}file_type,{4}children,{5}parent_id.
     * @return 返回BasicDirectoryObject对象.
     */
    private static DirectoryObject toDirectoryObject(final DbRow row)
    {
        Validators.notNull(row, "row");
        // Column 5 (parent_id) is passed before column 4 (the child count), so the constructor
        // gets the parent id fifth and the count sixth. This matches loadDirectories, where column
        // 4 is COUNT(C.FILE_ID) and column 5 is MIN(F.PARENT_ID).
        return new BasicDirectoryObject(
                row.getLong(0),
                row.getString(1),
                row.getLong(2),
                row.getLong(3),
                row.getLong(5),
                row.getLong(4));
    }

    /**
     * Rewrites the closure-table rows that link a file's subtree to its ancestors, after its
     * PARENT_ID has been set. paramFileId must already hold the file id and be named file_id, and
     * paramParentId must be named parent_id. The file's own (file, file, 0) row must exist,
     * because both statements use it to list the subtree.
     */
    private static void updatePath(final Session session, final Parameter paramFileId, final Parameter paramParentId)
    {
        Validators.notNull(paramParentId, "paramParentId");
        // Removes every pair whose ancestor is a strict ancestor of the file (FP2: D_ID = file,
        // A_ID <> file) and whose descendant lies in the file's subtree (FP1: A_ID = file). Pairs
        // inside the subtree are kept, so a moved directory keeps its internal structure.
        session.addParameter(paramFileId)
           .update("DELETE FROM FS_FILE_PATH FP0 WHERE EXISTS ("
                + "\n SELECT FP.* FROM FS_FILE_PATH FP"
                + "\n INNER JOIN FS_FILE_PATH FP1 ON FP1.D_ID = FP.D_ID"
                + "\n INNER JOIN FS_FILE_PATH FP2 ON FP2.A_ID = FP.A_ID"
                + "\n WHERE FP1.A_ID = #file_id#"
                + "\n   AND FP2.D_ID = #file_id#"
                + "\n   AND FP.A_ID = FP0.A_ID"
                + "\n   AND FP.D_ID = FP0.D_ID"
                + "\n   AND FP2.A_ID <> #file_id#)");
        // If the parent value is missing, the 0L fallback treats it as the root. In that case the
        // file is left with only its subtree rows and no ancestors.
        if (Converter.toLong(paramParentId.getValue(), 0L) != ROOT_ID) {
            // Links the new parent directly at depth 1. The next statement's NOT EXISTS then skips
            // this pair rather than inserting it twice.
            session.addParameter(paramFileId)
                   .addParameter(paramParentId)
                   .update("INSERT INTO FS_FILE_PATH(A_ID, D_ID, DEPTH)"
                        + "\nVALUES(#parent_id#, #file_id#, 1)");
            // Crosses every ancestor of the parent (including the parent's own depth-0 row) with
            // every node of the file's subtree, adding the depths plus 1. Example: with rows
            // (R,P,1), (P,P,0), (F,F,0), (F,C,1) and parent P, this inserts (R,F,2), (R,C,3) and
            // (P,C,2), and skips the existing (P,F,1).
            session.addParameter(paramFileId)
                   .addParameter(paramParentId)
                    .update("INSERT INTO FS_FILE_PATH(A_ID, D_ID, DEPTH)"
                         + "\nSELECT FP1.A_ID, FP2.D_ID, FP1.DEPTH + FP2.DEPTH + 1"
                         + "\nFROM FS_FILE_PATH FP1"
                         + "\nINNER JOIN FS_FILE_PATH FP2 ON 1 = 1"
                         + "\nWHERE FP1.D_ID = #parent_id# AND FP2.A_ID = #file_id# "
                         + " AND NOT EXISTS (SELECT A_ID, D_ID FROM FS_FILE_PATH FPX"
                         + "    WHERE FPX.A_ID = FP1.A_ID AND FPX.D_ID = FP2.D_ID)");
        }
    }

    /**
     * 长整数转换文件属性集合.
     * @param lAttributes  属性值数字形式.
     * @return 文件属性集合.
     */
    private static Set<FileObjectAttr> attrs(final long lAttributes)
    {
        final Set<FileObjectAttr> attrs = EnumSet.noneOf(FileObjectAttr.class);
        // A constant is included when its value shares any bit with the mask. For example, a
        // constant whose value is 4 is included for a mask of 5 (binary 101) but not for a mask of
        // 2.
        for (final FileObjectAttr attr : FileObjectAttr.values())
            if ((lAttributes & attr.value()) != 0)
                attrs.add(attr);
        return attrs;
    }

    /**
     * 属性集合保存成长整数.
     * @param attributes    属性集合.
     * @return 数字.
     */
    private static long attrs(final Set<FileObjectAttr> attributes)
    {
        // A null set and an empty set both store 0. Because the values are OR-ed together,
        // constants that share bits cannot be told apart once stored.
        if (attributes == null) return 0L;
        long ret = 0L;
        for (final FileObjectAttr attr : attributes) {
            ret |= attr.value();
        }
        return ret;
    }

    /**
     * Deletes every FS_FILE row of one owner object and type, whatever its parent, and returns the
     * number of rows removed.
     */
    @Override
    @SuppressWarnings("Duplicates")
    public int delete(final long objectId, final long fileType)
    {
        final StringBuilder sql = new StringBuilder()
            .append("DELETE FROM FS_FILE")
            .append("\nWHERE OBJECT_ID = #object_id# AND FILE_TYPE = #file_type#");
        // The session is closed by try-with-resources. commit is reached only after the update
        // succeeds.
        try (final Session session = getSessionFactory().newSession()) {
            final int c = session
                    .addParameter(getSessionFactory().newParameter("object_id").setValue(objectId).build())
                    .addParameter(getSessionFactory().newParameter("file_type").setValue(fileType).build())
                    .update(sql.toString());
            session.commit();
            return c;
        }
        catch (final Exception ex) {
            // The method declares no checked exceptions, so ServiceException must be unchecked.
            // Database and validation failures alike reach the caller as this one type.
            throw new ServiceException(ex);
        }
    }

    /**
     * Deletes an entry by its owner, type, parent and exact name. create and update both refuse a
     * second row with the same four values, so this normally matches at most one row.
     */
    @Override
    @SuppressWarnings("Duplicates")
    public int delete(final long objectId, final long fileType, String fileName, final long parentId)
    {
        // The value returned by notBlank is the one that gets bound. A null or blank name throws
        // here, before any session is opened.
        fileName = Validators.notBlank(fileName, "fileName");
        final StringBuilder sql = new StringBuilder()
            .append("DELETE FROM FS_FILE")
            .append("\nWHERE OBJECT_ID = #object_id#")
            .append("\n AND FILE_TYPE = #file_type#")
            .append("\n AND NAME = #name#")
            .append("\n AND PARENT_ID = #parent_id#");
        try (final Session session = getSessionFactory().newSession()) {
            final int c = session
                    .addParameter(getSessionFactory().newParameter("object_id").setValue(objectId).build())
                    .addParameter(getSessionFactory().newParameter("file_type").setValue(fileType).build())
                    .addParameter(getSessionFactory().newParameter("name").setValue(fileName).build())
                    .addParameter(getSessionFactory().newParameter("parent_id").setValue(parentId).build())
                    .update(sql.toString());
            session.commit();
            return c;
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Deletes a single FS_FILE row by id and returns 0 if no such row exists.
     */
    @Override
    public int delete(final long fileId)
    {
        final StringBuilder sql = new StringBuilder()
            .append("DELETE FROM FS_FILE")
            .append(" WHERE FILE_ID = #file_id#");
        try (final Session session = getSessionFactory().newSession()) {
            final int c = session
                    .addParameter(getSessionFactory().newParameter("file_id").setValue(fileId).build())
                    .update(sql.toString());
            session.commit();
            return c;
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Looks up an entry by owner, type, parent and name. The result is empty when nothing matches.
     */
    @Override
    public Optional<FileObject> load(final long objectId, final long fileType, String fileName,
                                     final long parentId)
    {
        fileName = Validators.notBlank(fileName, "fileName");
        final StringBuilder sql = new StringBuilder()
                .append("SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", \"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",")
                .append("\n \"ATTRS\", PARENT_ID FROM FS_FILE")
                .append("\nWHERE \"OBJECT_ID\" = #object_id#")
                .append("\n AND FILE_TYPE = #file_type#")
                .append("\n AND NAME = #name#")
                .append("\n AND PARENT_ID = #parent_id#")
                .append("\nORDER BY \"FILE_ID\"");
        try (final Session session = getSessionFactory().newSession()) {
            return session
                    .addParameter(getSessionFactory().newParameter("object_id").setValue(objectId).build())
                    .addParameter(getSessionFactory().newParameter("file_type").setValue(fileType).build())
                    .addParameter(getSessionFactory().newParameter("name").setSize(MAX_NAME_SIZE).setValue(fileName).build())
                    .addParameter(getSessionFactory().newParameter("parent_id").setValue(parentId).build())
                    .querySingle(sql.toString(), OracleFileSystemProvider::toFileObject);
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Looks up one entry by its id. An unknown id gives an empty Optional.
     */
    @Override
    public Optional<FileObject> load(final long fileId)
    {
        final StringBuilder sql = new StringBuilder()
            .append("SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", \"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",")
            .append("\n \"ATTRS\", PARENT_ID FROM FS_FILE")
            .append("\nWHERE FILE_ID = #file_id#");
        try (final Session session = getSessionFactory().newSession()) {
            return session
                    .addParameter(getSessionFactory().newParameter("file_id").setValue(fileId).build())
                    .querySingle(sql.toString(), OracleFileSystemProvider::toFileObject);
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Streams bytes from position start up to end, so end - start bytes in total, into the
     * handler. The stream fetches one buffer at a time while the handler reads.
     */
    @Override
    public void readContent(final long fileId, final long start, final long end, final ContentHandler handler)
            throws IOException
    {
        try (final Session session = getSessionFactory().newSession()) {
            // Validation runs inside the try, so a non-positive fileId is caught below rather than
            // escaping unchanged. Here the id is bound as a BigDecimal, while writeContent binds
            // the long directly.
            final BigDecimal fileId_ = BigDecimal.valueOf(Validators.greaterThan(fileId, "fileId", 0L));
            final Parameter paramFileId = getSessionFactory().newParameter("file_id")
                    .setValue(fileId_)
                    .build();
            // The starting value 0 is a placeholder. ReadContentStream sets the real offset before
            // each procedure call.
            final Parameter paramOffset = getSessionFactory().newParameter("offset")
                    .setValue(0)
                    .build();
            // Bound IN/OUT: the stream sends the number of bytes it wants, and FS_READ_CONTENT
            // returns the number it actually delivered.
            final Parameter paramSize = getSessionFactory().newParameter("size")
                    .setType(ParameterType.INTEGER)
                    .setDirections(ParameterDirection.IN, ParameterDirection.OUT)
                    .build();
            final Parameter paramContent = getSessionFactory().newParameter("content")
                    .setType(ParameterType.BINARY)
                    .setDirections(ParameterDirection.OUT)
                    .build();
            // The stream borrows the session and parameters and its close does nothing, so the
            // session stays open until the outer try ends. The handler must finish reading before
            // read returns.
            try (final ReadContentStream stream = new ReadContentStream(session, paramFileId, paramOffset, paramSize, paramContent, start, end)) {
                handler.read(stream);
            }
        }
        catch (final IOException ex) {
            // IOException from the handler or the stream passes through unchanged. Any other
            // failure is wrapped in an IOException that keeps the cause.
            throw ex;
        }
        catch (final Exception ex) {
            throw new IOException("cannot write file " + fileId, ex);
        }
    }

    /**
     * Replaces or extends a file's content, then stores the resulting length and the write time in
     * FS_FILE. All of this happens on one session with a single commit at the end.
     */
    @Override
    public void writeContent(final long fileId, final boolean append, final ContentHandler handler)
            throws IOException
    {
        // This check runs outside the try, so its exception reaches the caller unwrapped.
        Validators.greaterThan(fileId, "fileId", 0L);
        try (final Session session = getSessionFactory().newSession()) {
            // Captured before the handler runs, so LAST_WRITE_TIME records when the write started,
            // not when it finished.
            final java.util.Date now = new java.util.Date();
            final Parameter paramFileId = getSessionFactory().newParameter("file_id").setValue(fileId).build();
            final Parameter paramSize = getSessionFactory().newParameter("size").setValue(0).build();
            final Parameter paramLastWriteTime = getSessionFactory().newParameter("last_write_time").setType(ParameterType.DATETIME).build();
            final Parameter paramContent = getSessionFactory().newParameter("content").setType(ParameterType.BINARY).build();
            // Without append, the old content row is dropped and recreated with EMPTY_BLOB(), so
            // FS_WRITE_CONTENT writes into an empty blob. With append, the existing row is kept
            // and new chunks go through the same procedure.
            if (! append) {
                session.addParameter(paramFileId)
                        .update("DELETE FROM FS_FILE_CONTENT WHERE FILE_ID = #file_id#");
                session.addParameter(paramFileId)
                       .update("INSERT INTO FS_FILE_CONTENT (FILE_ID, CONTENT) VALUES(#file_id#, EMPTY_BLOB())");
            }
            try (final WriteContentStream stream = new WriteContentStream(session, paramFileId, paramContent)) {
                handler.write(stream);
                // Pushes the last partial buffer before the length query below. Otherwise up to
                // 32765 trailing bytes would not yet be counted. close calls flush again, but pos
                // is 0 by then, so nothing more is sent.
                stream.flush();
            }
            // FS_CONTENT_LENGTH measures the stored content, including earlier bytes when
            // appending. With no result the size falls back to 0.
            final long totalSize = session.addParameter(paramFileId)
                    .querySingle("SELECT FS_CONTENT_LENGTH(#file_id#) FROM DUAL", Mapper::toLong).orElse(0L);
            paramSize.setValue(totalSize);
            paramLastWriteTime.setValue(now);
            session.addParameter(paramFileId).addParameter(paramSize).addParameter(paramLastWriteTime)
                    .update("UPDATE FS_FILE SET \"SIZE\" = #size#, \"LAST_WRITE_TIME\" = #last_write_time# WHERE FILE_ID = #file_id#");
            // commit is called only after the size update, so the new content and the new SIZE are
            // committed by the same call.
            session.commit();
        }
        catch (final IOException ex) {
            throw ex;
        }
        catch (final Exception ex) {
            throw new IOException("cannot write file " + fileId, ex);
        }
    }

    /**
     * Lists the entries under one parent for an owner and type, ordered by ATTRS and then NAME.
     */
    @Override
    public List<FileObject> load(final long objectId, final long fileType, final long parentId,
                                 final Set<FileObjectAttr> attrs)
    {
        final StringBuilder sql = new StringBuilder()
                .append("SELECT \"FILE_ID\", \"OBJECT_ID\", \"FILE_TYPE\", \"NAME\", \"SIZE\", \"DESCRIPTION\", \"SUMMARY\", \"LAST_WRITE_TIME\",")
                .append("\n \"ATTRS\", PARENT_ID FROM FS_FILE")
                .append("\nWHERE OBJECT_ID = #object_id#")
                .append("\n AND FILE_TYPE = #file_type#\n");
        // With a non-empty set, a row matches when it has at least one of the requested bits, not
        // all of them. For example, a request for bits 1|2 accepts a row whose ATTRS has only bit
        // 2.
        if (attrs != null && ! attrs.isEmpty()) {
            sql.append(" AND BITAND(ATTRS, #attrs#) <> 0\n");
            sql.append(" AND PARENT_ID = #parent_id#\n");
            sql.append("ORDER BY \"ATTRS\", \"NAME\"");
        } else {
            // A null or empty set applies no attribute filter at all.
            sql.append(" AND PARENT_ID = #parent_id#\n");
            sql.append("ORDER BY \"ATTRS\", \"NAME\"");
        }
        try (final Session session = getSessionFactory().newSession()) {
            return session
                    .addParameter(getSessionFactory().newParameter("object_id").setValue(objectId).build())
                    .addParameter(getSessionFactory().newParameter("file_type").setValue(fileType).build())
                    .addParameter(getSessionFactory().newParameter("parent_id").setValue(parentId).build())
                    .addParameter(getSessionFactory().newParameter("attrs").setValue(attrs(attrs)).build())
                    .query(sql.toString(), OracleFileSystemProvider::toFileObject);
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Lists entries under one parent whose ATTRS has bit 16 set, each with its number of direct
     * children.
     */
    @Override
    public List<DirectoryObject> loadDirectories(final long objectId, final long fileType, final long parentId)
    {
        // The LEFT JOIN keeps entries that have no children. COUNT(C.FILE_ID) skips the NULL join
        // columns, so such entries report 0. The MIN() calls only satisfy GROUP BY F.FILE_ID,
        // since the F columns are the same within each group. Children are counted by PARENT_ID
        // alone, whatever their owner or type.
        final StringBuilder sql = new StringBuilder()
                .append("SELECT F.\"FILE_ID\", MIN(F.\"NAME\"), MIN(F.\"OBJECT_ID\"), MIN(F.\"FILE_TYPE\"), COUNT(C.\"FILE_ID\"), MIN(F.PARENT_ID) ")
                .append("\nFROM FS_FILE F")
                .append("\nLEFT JOIN FS_FILE C ON C.PARENT_ID = F.\"FILE_ID\"")
                .append("\nWHERE F.\"OBJECT_ID\" = #object_id#")
                .append("\n AND F.FILE_TYPE = #file_type#")
                .append("\n AND F.PARENT_ID = #parent_id#")
                .append("\n AND BITAND(F.ATTRS, 16) <> 0")
                .append("\nGROUP BY F.\"FILE_ID\"")
                .append("\nORDER BY \"FILE_ID\"");
        try (final Session session = getSessionFactory().newSession()) {
            return session
                    .addParameter(getSessionFactory().newParameter("object_id").setValue(objectId).build())
                    .addParameter(getSessionFactory().newParameter("file_type").setValue(fileType).build())
                    .addParameter(getSessionFactory().newParameter("parent_id").setValue(parentId).build())
                    .query(sql.toString(), OracleFileSystemProvider::toDirectoryObject);
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Inserts a new entry with SIZE 0, adds its self row to FS_FILE_PATH and links it to its
     * parent's ancestors, all in one commit. When the caller passes a MutableLong, the new id is
     * stored into it.
     */
    @Override
    public int create(MutableLong fileId, final long objectId, final long fileType,
                      final String fileName, final java.util.Date lastWriteTime,
                      final String description, final String summary, final long parentId,
                      final Set<FileObjectAttr> attrs)
    {
        // INSERT ... SELECT FROM DUAL WHERE NOT EXISTS inserts nothing when a sibling with the
        // same owner, type, parent and name already exists. The id comes from the FS_FILE_ID
        // sequence.
        final String insertSql =
                "INSERT INTO FS_FILE (FILE_ID, FILE_TYPE, \"OBJECT_ID\", NAME, \"SIZE\",\n" +
                        " LAST_WRITE_TIME, PARENT_ID, DESCRIPTION, SUMMARY, ATTRS)\n" +
                        "SELECT FS_FILE_ID.NEXTVAL, #file_type#, #object_id#, #name#, 0,\n" +
                        " #last_write_time#, #parent_id#, #description#, #summary#, #attrs#\n" +
                        "FROM DUAL\n" +
                        "WHERE NOT EXISTS (SELECT 1 FROM FS_FILE\n" +
                        "  WHERE \"OBJECT_ID\" = #object_id#\n" +
                        "    AND FILE_TYPE = #file_type#\n" +
                        "    AND PARENT_ID = #parent_id#\n" +
                        "    AND NAME = #name#)";
        // The depth-0 self row lets updatePath and getFullName treat the file as part of its own
        // subtree and ancestry.
        final String insertPathSql =
                "INSERT INTO FS_FILE_PATH (A_ID, D_ID, DEPTH)\n" +
                "VALUES(#file_id#, #file_id#, 0)";

        final Parameter paramObjectId = getSessionFactory().newParameter("object_id")
                .setValue(objectId)
                .build();
        final Parameter paramFileType = getSessionFactory().newParameter("file_type")
                .setValue(fileType)
                .build();
        final Parameter paramName = getSessionFactory().newParameter("name")
                .setValue(fileName)
                .setSize(MAX_NAME_SIZE)
                .build();
        final Parameter paramLastWriteTime = getSessionFactory().newParameter("last_write_time")
                .setValue(lastWriteTime)
                .build();
        final Parameter paramParentId = getSessionFactory().newParameter("parent_id")
                .setValue(parentId)
                .build();
        final Parameter paramDescription = getSessionFactory().newParameter("description")
                .setValue(description)
                .setSize(MAX_DESCRIPTION_SIZE)
                .build();
        final Parameter paramSummary = getSessionFactory().newParameter("summary")
                .setValue(summary)
                .setSize(MAX_SUMMARY_SIZE)
                .build();
        final Parameter paramAttrs = getSessionFactory().newParameter("attrs")
                .setValue(attrs(attrs))
                .build();
        // The value 0L is replaced by the sequence value once the insert has run.
        final Parameter paramFileId = getSessionFactory().newParameter("file_id")
                .setValue(0L)
                .build();
        try (final Session session = getSessionFactory().newSession()) {
            final int c = session.addParameter(paramObjectId)
                    .addParameter(paramFileType)
                    .addParameter(paramName)
                    .addParameter(paramLastWriteTime)
                    .addParameter(paramParentId)
                    .addParameter(paramDescription)
                    .addParameter(paramSummary)
                    .addParameter(paramAttrs)
                    .update(insertSql);
            // A count of 0 means the name clash above blocked the insert. The DbException is
            // wrapped in ServiceException by the catch, and nothing is committed.
            if (c == 0)
                throw new DbException("cannot insert row into FS_FILE");
            // CURRVAL returns the value this same database session just drew with NEXTVAL. It must
            // therefore run on this Session after the insert.
            final long nFileId = session.querySingle("SELECT FS_FILE_ID.CURRVAL FROM DUAL", Mapper::toLong).orElse(0L);
            if (fileId == null) fileId = new MutableLong(nFileId);
            else fileId.setValue(nFileId);
            //save path
            paramFileId.setValue(fileId.longValue());
            session.addParameter(paramFileId).update(insertPathSql);
            // For a new entry the delete step in updatePath finds no ancestors to remove. Only the
            // parent links are added, and none are added when parentId is the root.
            updatePath(session, paramFileId, paramParentId);
            session.commit();
            return c;
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Renames an entry and replaces its time, description, summary and attributes, without
     * changing its parent, owner or type. It returns 0 when the id is unknown or when a sibling
     * already has the new name.
     */
    @Override
    public int update(final long fileId, String fileName, final java.util.Date lastWriteTime, final String description,
                      final String summary, final Set<FileObjectAttr> attrs)
    {
        fileName = Validators.notBlank(fileName, "fileName");
        // FILE_ID <> F1.FILE_ID leaves the row itself out of the clash check, so saving an entry
        // under its current name still succeeds.
        final StringBuilder sql = new StringBuilder()
            .append("UPDATE FS_FILE F1 SET NAME = #name#,")
            .append("\n LAST_WRITE_TIME = #last_write_time#, ")
            .append("\n DESCRIPTION = #description#, SUMMARY = #summary#, ATTRS = #attrs#")
            .append("\nWHERE FILE_ID = #file_id#")
            .append("\n  AND NOT EXISTS (SELECT 1 FROM FS_FILE")
            .append("\n  WHERE FILE_ID <> F1.FILE_ID")
            .append("\n    AND \"OBJECT_ID\" = F1.\"OBJECT_ID\"")
            .append("\n    AND FILE_TYPE = F1.FILE_TYPE")
            .append("\n    AND PARENT_ID = F1.PARENT_ID")
            .append("\n    AND NAME = #name#)");
        try (final Session session = getSessionFactory().newSession()) {
            final int c = session
                    .addParameter(getSessionFactory().newParameter("name").setValue(fileName).setSize(MAX_NAME_SIZE).build())
                    .addParameter(getSessionFactory().newParameter("last_write_time").setValue(lastWriteTime).build())
                    .addParameter(getSessionFactory().newParameter("description").setValue(description).setSize(MAX_DESCRIPTION_SIZE).build())
                    .addParameter(getSessionFactory().newParameter("summary").setValue(summary).setSize(MAX_SUMMARY_SIZE).build())
                    .addParameter(getSessionFactory().newParameter("attrs").setValue(attrs(attrs)).build())
                    .addParameter(getSessionFactory().newParameter("file_id").setValue(fileId).build())
                    .update(sql.toString());
            session.commit();
            return c;
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Moves an entry under a new parent and rebuilds the ancestry of its whole subtree. No change
     * is committed unless every check passes.
     */
    @Override
    public int move(final long fileId, final long dstParentId)
    {
        final Parameter paramFileId = getSessionFactory().newParameter("file_id")
                .setValue(fileId)
                .build();
        final Parameter paramDstParentId = getSessionFactory().newParameter("dst_parent_id")
                .setValue(dstParentId)
                .build();
        // A second parameter with the same value is needed because updatePath's SQL refers to
        // #parent_id#, while the statements here use #dst_parent_id#.
        final Parameter paramParentId;
        if (dstParentId != ROOT_ID) {
            paramParentId = getSessionFactory().newParameter("parent_id")
                    .setValue(dstParentId)
                    .build();
        } else {
            paramParentId = getSessionFactory().newParameter("parent_id")
                    .setValue(ROOT_ID)
                    .build();
        }
        // This check runs before any session is opened and outside the try, so the
        // RuntimeException is not wrapped.
        if (fileId == dstParentId)
            throw new RuntimeException("file object and destination parent cannot be same: " + fileId);

        try (final Session session = getSessionFactory().newSession()) {
            // ec stays 0 unless both the destination and the file exist and share OBJECT_ID and
            // FILE_TYPE. For the root destination 0 only the file has to exist.
            final int ec = session.addParameter(paramFileId)
                    .addParameter(paramDstParentId)
                    .querySingle("SELECT COUNT(*) FROM FS_FILE F1"
                            + "\nINNER JOIN FS_FILE F2 ON (F1.OBJECT_ID = F2.OBJECT_ID"
                            + "\n  AND F1.FILE_TYPE = F2.FILE_TYPE)"
                            + "WHERE (F1.FILE_ID = #dst_parent_id# OR (#dst_parent_id# = 0 AND F1.FILE_ID = #file_id#))"
                            + "  AND F2.FILE_ID = #file_id#", Mapper::toInt).orElse(0);
            if (ec == 0) {
                throw new ServiceException("file object: " + fileId + " or destination: " + dstParentId + " not existed");
            }
            // The destination must not lie inside the subtree of the file being moved.
            if (session.addParameter(paramFileId)
                    .addParameter(paramDstParentId)
                    .querySingle("SELECT COUNT(*) FROM FS_FILE_PATH WHERE A_ID = #file_id# AND D_ID = #dst_parent_id#",
                                 Mapper::toInt).orElse(0) != 0) {
                throw new ServiceException("destination: " + dstParentId + " is inside file object: " + fileId);
            }
            // Looks for an entry in the destination, other than the file itself, with the same
            // name as the moved file. The check compares names only, not owner or type.
            final Optional<Long> eFileId = session.addParameter(paramFileId)
                    .addParameter(paramDstParentId)
                    .querySingle("SELECT MIN(F1.FILE_ID) FROM FS_FILE F1"
                            + "\nINNER JOIN FS_FILE F2 ON F1.NAME = F2.NAME"
                            + "\nWHERE F1.PARENT_ID = #dst_parent_id#"
                            + "\n AND F1.FILE_ID <> #file_id# AND F2.FILE_ID = #file_id#", Mapper::toLong);
            // The smallest clashing id goes into the message. Like the checks above, this
            // ServiceException is caught below and wrapped in another ServiceException.
            eFileId.ifPresent((id) -> {
                throw new ServiceException("duplicated file with id: " + id);
            });
            final int c = session.addParameter(paramFileId)
                    .addParameter(paramDstParentId)
                    .update("UPDATE FS_FILE SET PARENT_ID = #dst_parent_id#\nWHERE FILE_ID = #file_id#");
            // Drops the links from the old ancestors to every node of the moved subtree and adds
            // links from the new ones. For a root destination, only the drop takes place.
            updatePath(session, paramFileId, paramParentId);
            session.commit();
            return c;
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Builds a path from the root, joining the names of all ancestors with "/".
     */
    @Override
    public String getFullName(final long fileId)
    {
        if (fileId == ROOT_ID) return "/";
        // The self row at depth 0 includes the file's own name, and DEPTH DESC puts the outermost
        // ancestor first. Example: with rows (R,F,2), (P,F,1) and (F,F,0), the result is "/R/P/F".
        // An id with no path rows gives "/".
        final String sql = "SELECT F.NAME FROM FS_FILE F"
                + "\nINNER JOIN FS_FILE_PATH FP ON FP.A_ID = F.FILE_ID"
                + "\nWHERE FP.D_ID = #file_id#"
                + "\nORDER BY FP.DEPTH DESC";
        try (final Session session = getSessionFactory().newSession()) {
            return "/" + session
                    .addParameter(getSessionFactory().newParameter("file_id").setValue(fileId).build())
                    .query(sql, Mapper::toStr)
                    .stream()
                    .collect(Collectors.joining("/"));
        }
        catch (final Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * An InputStream over a byte range of stored content. It refills a fixed buffer through the
     * FS_READ_CONTENT procedure each time the previous chunk is used up.
     */
    private static final class ReadContentStream extends InputStream
    {
        /**
         * The largest number of bytes asked for in one procedure call.
         */
        static final int BUFFER_SIZE = 32766;
        final byte[] BUFFER = new byte[BUFFER_SIZE];

        private final long start;
        private final long end;
        private final Parameter paramFileId;
        private final Parameter paramOffset;
        private final Parameter paramSize;
        private final Parameter paramContent;
        /**
         * pos is the index of the next byte in BUFFER, and availableBytes is the number of valid
         * bytes from the last chunk. totalBytesRead counts bytes fetched from the database, which
         * can run ahead of the bytes returned by up to one chunk.
         */
        int pos;
        int totalBytesRead;
        int availableBytes;
        /**
         * The session belongs to readContent, and this stream never closes it.
         */
        private Session session;

        ReadContentStream(final Session session, final Parameter paramFileId, final Parameter paramOffset,
                          final Parameter paramSize, final Parameter paramContent, final long start, final long end)
                throws SQLException
        {
            this.session = Validators.notNull(session, "session");
            this.paramFileId = Validators.notNull(paramFileId, "paramFileId");
            this.paramOffset = Validators.notNull(paramOffset, "paramOffset");
            this.paramSize = Validators.notNull(paramSize, "paramSize");
            this.paramContent = Validators.notNull(paramContent, "paramContent");
            this.start = Validators.greaterThanOrEqual(start, "start", 0L);
            // end may equal start. That range is empty, so the first read returns -1 without
            // calling the procedure.
            this.end = Validators.greaterThanOrEqual(end, "start", start);
            this.pos = 0;
            this.totalBytesRead = 0;
            this.availableBytes = 0;
        }

        public long getTotalBytesRead()
        {
            return totalBytesRead;
        }

        @Override
        public int read() throws IOException
        {
            if (pos >= availableBytes) {
                // Example with start 10 and end 70000: the requests are 32766 bytes at offset 10,
                // 32766 at 32776 and 4458 at 65542. After that nothing is left and the stream
                // ends.
                final int shouldReadBytes = Integer.min(Converter.truncToInt(end - start - totalBytesRead), BUFFER_SIZE);
                if (shouldReadBytes > 0) {
                    // The offset is absolute, the range start plus what has already been fetched.
                    paramOffset.setValue(totalBytesRead + start);
                    paramSize.setValue(shouldReadBytes);
                    // Clears the previous chunk from the OUT parameter before the call.
                    paramContent.setValue(null);
                    session
                            .addParameter(paramFileId)
                            .addParameter(paramOffset)
                            .addParameter(paramSize)
                            .addParameter(paramContent)
                            .updateProc("FS_READ_CONTENT");
                    // The returned size is capped at the requested amount, and a null size counts
                    // as 0. A call that delivers 0 bytes leaves pos >= availableBytes, so the read
                    // below reports end of stream.
                    availableBytes = Integer.min(Converter.toInt(paramSize.getValue(), 0), shouldReadBytes);
                    if (availableBytes > 0) {
                        final byte[] content = (byte[])paramContent.getValue();
                        if (content != null) {
                            System.arraycopy(content, 0, BUFFER, 0, content.length);
                            totalBytesRead += availableBytes;
                            pos = 0;
                        }
                    }
                }
            }
            // & 0xFF maps bytes to 0..255, so a stored byte 0xFF comes back as 255 and is not
            // mistaken for the end-of-stream value -1.
            return (pos >= availableBytes) ? -1 : (BUFFER[pos++] & 0xFF);
        }

        @Override
        public int available()
        {
            // Reports only the bytes left in the current buffer and never calls the database. Max
            // with 0 covers the starting state, where both values are 0.
            return Integer.max(availableBytes - pos, 0);
        }

        /**
         * Closing does nothing, so readContent's try-with-resources leaves the shared session
         * open.
         */
        @Override
        public void close() throws IOException
        {
            //do nothing
        }

    }

    /**
     * An OutputStream that collects bytes in a fixed buffer and sends each full buffer, and any
     * remainder on flush, to the FS_WRITE_CONTENT procedure.
     */
    private static final class WriteContentStream extends OutputStream
    {
        static final int BUFFER_SIZE = 32766;
        final byte[] BUFFER = new byte[BUFFER_SIZE];

        /**
         * pos counts buffered bytes not yet sent. totalBytesWritten counts bytes already handed to
         * the procedure.
         */
        int pos;
        long totalBytesWritten;
        private Session session;
        private Parameter paramFileId;
        private Parameter paramContent;

        WriteContentStream(final Session session, final Parameter paramFileId, final Parameter paramContent)
            throws SQLException
        {
            this.session = Validators.notNull(session, "session");
            this.paramFileId = Validators.notNull(paramFileId, "paramFileId");
            this.paramContent = Validators.notNull(paramContent, "paramContent");
            this.pos = 0;
            this.totalBytesWritten = 0L;
        }

        public final long getTotalBytesWritten()
        {
            return totalBytesWritten;
        }

        @Override
        public void write(final int b) throws IOException
        {
            // Keeps the low 8 bits of the int, as OutputStream.write(int) requires. The inherited
            // array writes go through this method one byte at a time.
            BUFFER[pos++] = (byte)(b & 0xFF);
            if (pos >= BUFFER_SIZE) {
                // A full buffer is sent as the array itself, since all BUFFER_SIZE bytes are
                // valid.
                paramContent.setValue(BUFFER);
                session
                    .addParameter(paramFileId)
                    .addParameter(paramContent)
                    .updateProc("FS_WRITE_CONTENT");
                totalBytesWritten += BUFFER_SIZE;
                pos = 0;
            }
        }

        @Override
        public void flush() throws IOException
        {
            if (pos != 0) {
                // The copy is trimmed to pos, so bytes left over from earlier chunks are not sent.
                // Example: after 40000 bytes, one full chunk of 32766 has already gone, and flush
                // sends the remaining 7234.
                paramContent.setValue(Arrays.copyOf(BUFFER, pos));
                session
                    .addParameter(paramFileId)
                    .addParameter(paramContent)
                    .updateProc("FS_WRITE_CONTENT");
                totalBytesWritten += pos;
                pos = 0;
            }
        }

        /**
         * Calling close sends any buffered bytes, but the shared session stays open for
         * writeContent to finish its work.
         */
        @Override
        public void close() throws IOException
        {
            flush();
        }
    }


}
