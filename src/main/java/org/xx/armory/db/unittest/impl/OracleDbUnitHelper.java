package org.xx.armory.db.unittest.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;
import javax.xml.stream.XMLStreamException;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.DbUnitTableReader;
import org.xx.armory.db.unittest.DbUnitTableWriter;

/**
 * {@link DbUnitHelper} for Oracle databases.
 * <p>
 * Data sets hold one table each, in the format of {@link DbUnitTableReader}. Values are text: a
 * missing attribute (or an empty one, except in a character column) is NULL, numbers are plain
 * decimals, dates are {@code yyyy-MM-dd HH:mm:ss} (or {@code yyyy-MM-dd}) in the local time zone
 * and binary values are Base64.
 * </p>
 */
public final class OracleDbUnitHelper implements DbUnitHelper {
    private final DataSource dataSource;
    private final Map<String, Column[]> metas = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();

    public OracleDbUnitHelper(final DataSource dataSource) {
        this.dataSource = Validators.notNull(dataSource, "dataSource");
    }

    /**
     * Reads the columns of a table, needed before its rows can be read, inserted or written.
     */
    @Override
    public void loadMetaData(final String tableName) throws SQLException {
        try (Connection conn = this.dataSource.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0")) {
            final ResultSetMetaData md = rs.getMetaData();
            final Column[] columns = new Column[md.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new Column(md.getColumnName(i + 1), md.getColumnType(i + 1));
            }
            this.metas.put(tableName, columns);
        }
    }

    /**
     * Stages the rows that the table holds now.
     */
    @Override
    public void load(final String tableName) throws SQLException {
        load(tableName, tableName);
    }

    /**
     * Stages, as the rows of {@code metaName}, the rows of table {@code tableName}, read with the
     * columns of {@code metaName}.
     */
    @Override
    public void load(final String metaName, final String tableName) throws SQLException {
        final Column[] columns = getColumns(metaName);
        final StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append('"').append(columns[i].getName()).append('"');
        }
        sql.append(" FROM ").append(tableName);

        final List<Map<String, String>> rows = new ArrayList<>();
        for (final Object[] values : executeQueryList(sql.toString())) {
            final Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i].getName(), toText(values[i]));
            }
            rows.add(row);
        }
        this.tables.put(metaName, rows);
    }

    /**
     * Stages the rows of a data set; nothing is written to the database until {@link #insertAll}.
     */
    @Override
    public void readXml(final String tableName, final InputStream stream) throws XMLStreamException {
        this.tables.put(tableName, new ArrayList<>(DbUnitTableReader.read(tableName, stream)));
    }

    /**
     * Writes the rows that the table holds now as a data set.
     */
    @Override
    public void writeXml(final String tableName, final OutputStream stream) throws SQLException, XMLStreamException {
        load(tableName);
        final Column[] columns = getColumns(tableName);
        final List<Row> rows = new ArrayList<>();
        for (final Map<String, String> row : this.tables.get(tableName)) {
            final String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                final String value = row.get(columns[i].getName());
                values[i] = value == null ? "" : value;
            }
            rows.add(new Row(values));
        }
        DbUnitTableWriter.write(tableName, columns, rows.toArray(new Row[0]), stream);
    }

    /**
     * Inserts every staged row, table by table in the order they were staged.
     *
     * @param clearFirst whether the staged tables are emptied first, see {@link #clearAll()}.
     */
    @Override
    public void insertAll(final boolean clearFirst) throws SQLException {
        if (clearFirst) {
            clearAll();
        }
        try (Connection conn = this.dataSource.getConnection()) {
            conn.setAutoCommit(false);
            for (final Map.Entry<String, List<Map<String, String>>> table : this.tables.entrySet()) {
                final Column[] columns = getColumns(table.getKey());
                final StringBuilder sql = new StringBuilder("INSERT INTO ").append(table.getKey()).append(" (");
                for (int i = 0; i < columns.length; i++) {
                    sql.append(i == 0 ? "" : ", ").append('"').append(columns[i].getName()).append('"');
                }
                sql.append(") VALUES (");
                for (int i = 0; i < columns.length; i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                }
                sql.append(")");

                try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                    for (final Map<String, String> row : table.getValue()) {
                        final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        values.putAll(row);
                        for (int i = 0; i < columns.length; i++) {
                            setValue(stmt, i + 1, columns[i].getType(), values.get(columns[i].getName()));
                        }
                        stmt.executeUpdate();
                    }
                }
            }
            conn.commit();
        }
    }

    /**
     * Deletes every row of the staged tables, in the reverse of the order they were staged.
     */
    @Override
    public void clearAll() throws SQLException {
        final List<String> names = new ArrayList<>(this.tables.keySet());
        Collections.reverse(names);
        try (Connection conn = this.dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            conn.setAutoCommit(false);
            for (final String name : names) {
                stmt.executeUpdate("DELETE FROM " + name);
            }
            conn.commit();
        }
    }

    /**
     * @return the first row of the result, {@code null} if there is none.
     */
    @Override
    public Object[] executeQuery(final String sql, final Object... params) throws SQLException {
        final List<Object[]> rows = executeQueryList(sql, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Runs a query with positional parameters. NUMBER values come back as {@link BigDecimal},
     * dates as {@link java.util.Date}s, BLOB values as {@code byte[]} and CLOB values as {@link String}.
     */
    @Override
    public List<Object[]> executeQueryList(final String sql, final Object... params) throws SQLException {
        final List<Object[]> ret = new ArrayList<>();
        try (Connection conn = this.dataSource.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                final int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    final Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rs.getObject(i + 1);
                        if (row[i] instanceof Blob) {
                            final Blob blob = (Blob) row[i];
                            row[i] = blob.getBytes(1, (int) blob.length());
                            blob.free();
                        } else if (row[i] instanceof Clob) {
                            final Clob clob = (Clob) row[i];
                            row[i] = clob.getSubString(1, (int) clob.length());
                            clob.free();
                        }
                    }
                    ret.add(row);
                }
            }
        }
        return ret;
    }

    /**
     * Drops and creates a sequence, so that its next value is {@code startWith}.
     */
    public void resetSequence(final String name, final long minValue, final long startWith, final long incrementBy)
            throws SQLException {
        try (Connection conn = this.dataSource.getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DROP SEQUENCE " + name);
            stmt.executeUpdate("CREATE SEQUENCE " + name + " MINVALUE " + minValue + " START WITH " + startWith
                    + " INCREMENT BY " + incrementBy);
        }
    }

    private Column[] getColumns(final String tableName) {
        final Column[] ret = this.metas.get(tableName);
        if (ret == null) {
            throw new IllegalStateException("metadata of " + tableName + " not loaded");
        }
        return ret;
    }

    private static void setValue(final PreparedStatement stmt, final int index, final int type, final String text)
            throws SQLException {
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                stmt.setString(index, text);
                return;
            default:
                break;
        }
        if (text == null || text.isEmpty()) {
            stmt.setNull(index, type);
            return;
        }
        switch (type) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                stmt.setTimestamp(index, Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text));
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                stmt.setBytes(index, Base64.getDecoder().decode(text));
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                stmt.setBigDecimal(index, new BigDecimal(text));
                break;
            default:
                stmt.setObject(index, text);
                break;
        }
    }

    private static String toText(final Object value) {
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Timestamp) {
            final String s = value.toString();
            return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
        } else {
            return value == null ? null : value.toString();
        }
    }
}
