/*
 * Serialises rows as an XML document with a rows root and one empty row element per Row. Each
 * Column name becomes an attribute whose value is the Row entry at the same index, so columns id
 * and title with a row of 1 and Dune give a row element with id=1 and title=Dune. The writer is
 * flushed and closed in finally, and any error there is swallowed.
 */
package org.xx.armory.db.unittest;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xx.armory.xml.IndentedXMLStreamWriter;

/**
 * Utility of StAX XML dataset writing with <code>DbUnit</code> like XML format.
 */
public abstract class DbUnitTableWriter {
	public static final void write(final String tableName, final DbUnitHelper.Column[] columns,
								   final DbUnitHelper.Row[] rows, final OutputStream stream) throws XMLStreamException {
		XMLStreamWriter writer = null;

		try {
			writer = new IndentedXMLStreamWriter(XMLOutputFactory.newFactory().createXMLStreamWriter(stream));

			writer.writeStartDocument("utf-8", "1.0");
			writer.writeStartElement(ROOT_ELEMENT_NAME);
			// A null rows array still yields an empty rows root element.
			if (rows != null) {
				for (int i = 0; i < rows.length; i++) {
					writeRow(writer, i, columns, rows[i]);
				}
			}
			writer.writeEndElement();
			writer.writeEndDocument();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception ignore) {

				}
			}
		}
	}

	private static final void writeRow(final XMLStreamWriter writer, final int rowIndex,
									   final DbUnitHelper.Column[] columns, final DbUnitHelper.Row row)
			throws XMLStreamException {
		writer.writeEmptyElement(ROW_ELEMENT_NAME);

		// A Row shorter than the column array throws ArrayIndexOutOfBoundsException from Row.get.
		for (int i = 0; i < columns.length; i++) {
			writer.writeAttribute(columns[i].getName(), row.get(i));
		}
	}

	private static final String ROOT_ELEMENT_NAME = "rows";
	private static final String ROW_ELEMENT_NAME = "row";

	/**
	 * Create private DbUnitTableWriter so it could not be instantiated.
	 */
	private DbUnitTableWriter() {

	}
}
