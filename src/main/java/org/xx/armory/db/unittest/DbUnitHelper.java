/*
 * Declares what a table test helper offers: loading table metadata and data, reading and writing a
 * table as XML, inserting or clearing the loaded data, and running queries. Column and Row are
 * plain holders, and DbUnitTableWriter pairs the Column at index i with the Row value at index i.
 */
package org.xx.armory.db.unittest;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.xx.armory.commons.MiscUtils;

/**
 * Test helper to <code>DbUnit</code> stuffs.
 */
public interface DbUnitHelper {
	public void loadMetaData(String tableName) throws SQLException;

	public void load(String tableName) throws SQLException;

	public void load(String metaName, String tableName) throws SQLException;

	public void readXml(String tableName, InputStream stream) throws XMLStreamException;

	public void writeXml(String tableName, OutputStream stream) throws SQLException, XMLStreamException;

	public void insertAll(boolean clearFirst) throws SQLException;

	public void clearAll() throws SQLException;

	public Object[] executeQuery(String sql, Object... params) throws SQLException;

	public List<Object[]> executeQueryList(String sql, Object... params) throws SQLException;

	/**
	 * Strongly typed column definition.
	 */
	public static final class Column {
		public Column(final String name, final int type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return this.name;
		}

		public int getType() {
			return this.type;
		}

		private final String name;
		private final int type;
	}

	/**
	 * Row in <code>DbUnit</code> data set.
	 */
	public static final class Row {
		/**
		 * The array is passed through MiscUtils.clone before it is kept, and its values are
		 * addressed by position to match the order of the column array they are written with.
		 */
		public Row(final String[] values) {
			this.values = MiscUtils.<String> clone(values);
		}

		/**
		 * An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
		 */
		public final String get(final int index) {
			return this.values[index];
		}

		public final int size() {
			return this.values.length;
		}

		private final String[] values;
	}
}
