package standin.oracle;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.h2.tools.SimpleResultSet;

/**
 * STAND-IN, test class path only: the Java bodies that H2 (com.h2database:h2, MODE=Oracle,
 * embedded in the test JVM) runs in place of the Oracle server's own functions and of the
 * project's PL/SQL units. oracle-standin.sql registers them with CREATE ALIAS.
 * <p>
 * H2 has no parameter modes: OUT parameter <i>n</i> of a CALL is column <i>n</i> of the first
 * row the alias returns. A procedure with OUT values is therefore a table function that returns
 * one row, and a ref cursor is returned as a copied {@link CachedRowSet}, which H2 hands back
 * through {@code CallableStatement.getObject}.
 * </p>
 */
public final class OracleStandIn {
    private OracleStandIn() {
    }

    /**
     * The value of a {@code SYS_REFCURSOR} OUT parameter: the rows copied out of {@code rs}.
     * A procedure alias returns it typed as {@code Object}.
     */
    public static Object cursor(ResultSet rs) throws SQLException {
        try (ResultSet r = rs) {
            CachedRowSet ret = RowSetProvider.newFactory().createCachedRowSet();
            ret.populate(r);
            return ret;
        }
    }

    /**
     * {@code FS_READ_CONTENT(file_id IN NUMBER, offset IN NUMBER, size IN OUT NUMBER,
     * content OUT BLOB)}: reads up to {@code size} bytes from the 0-based {@code offset} of the
     * file's content. Returns the row (FILE_ID, OFFSET, SIZE, CONTENT), SIZE being the number of
     * bytes read, 0 and no content at or past the end.
     */
    public static ResultSet fsReadContent(Connection conn, Long id, Long offset, Long size, Object content)
            throws SQLException {
        SimpleResultSet ret = new SimpleResultSet();
        ret.addColumn("FILE_ID", Types.BIGINT, 19, 0);
        ret.addColumn("OFFSET", Types.BIGINT, 19, 0);
        ret.addColumn("SIZE", Types.BIGINT, 19, 0);
        ret.addColumn("CONTENT", Types.BLOB, Integer.MAX_VALUE, 0);
        // H2 calls a table function once more to learn its columns; that call must not read.
        if ("jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
            return ret;
        }
        byte[] bytes = null;
        try (PreparedStatement stmt = conn.prepareStatement("SELECT CONTENT FROM FS_FILE_CONTENT WHERE FILE_ID = ?")) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                Blob blob = rs.next() ? rs.getBlob(1) : null;
                if (blob != null && offset < blob.length() && size > 0) {
                    bytes = blob.getBytes(offset + 1, (int) Math.min(size, blob.length() - offset));
                }
            }
        }
        Blob blob = null;
        if (bytes != null) {
            blob = conn.createBlob();
            blob.setBytes(1, bytes);
        }
        ret.addRow(id, offset, bytes == null ? 0L : (long) bytes.length, blob);
        return ret;
    }

    /**
     * {@code FS_WRITE_CONTENT(file_id IN NUMBER, content IN BLOB)}: appends {@code content} to
     * the file's content row.
     */
    public static void fsWriteContent(Connection conn, Long id, byte[] content) throws SQLException {
        byte[] old = null;
        try (PreparedStatement stmt = conn.prepareStatement("SELECT CONTENT FROM FS_FILE_CONTENT WHERE FILE_ID = ? FOR UPDATE")) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    old = rs.getBytes(1);
                }
            }
        }
        byte[] all = old == null ? content : new byte[old.length + content.length];
        if (old != null) {
            System.arraycopy(old, 0, all, 0, old.length);
            System.arraycopy(content, 0, all, old.length, content.length);
        }
        try (PreparedStatement stmt = conn.prepareStatement("UPDATE FS_FILE_CONTENT SET CONTENT = ? WHERE FILE_ID = ?")) {
            stmt.setBytes(1, all);
            stmt.setLong(2, id);
            stmt.executeUpdate();
        }
    }

    /**
     * {@code FS_CONTENT_LENGTH(file_id)}: the length in bytes of the file's content, NULL without
     * a content row.
     */
    public static Long fsContentLength(Connection conn, Long id) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT OCTET_LENGTH(CONTENT) FROM FS_FILE_CONTENT WHERE FILE_ID = ?")) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getObject(1, Long.class) : null;
            }
        }
    }

    /**
     * Oracle's {@code EMPTY_BLOB()}.
     */
    public static Blob emptyBlob(Connection conn) throws SQLException {
        return conn.createBlob();
    }

    /**
     * Oracle's {@code BITAND(a, b)}, which also takes NUMBER columns (H2's own does not).
     */
    public static Long bitand(Long a, Long b) {
        return a == null || b == null ? null : a & b;
    }
}
