package org.xx.armory.db.unittest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility of StAX XML dataset reading with <code>DbUnit</code> like XML format.
 */
public abstract class DbUnitTableReader {
	/**
	 * Read table data stored in the given <code>InputStream</code>.
	 *
	 * @param tableName Name of the table which the <code>InputStream</code>
	 * pointing.
	 * @param stream The <code>InputStream</code>.
	 * @return The data of table.
	 * @throws XMLStreamException If there is errors.
	 * @throws NullPointerException If <code>tableName</code> or <code>stream</code> is
	 * <code>null</code>
	 */
	public static final Collection<Map<String, String>> read(final String tableName, final InputStream stream)
			throws XMLStreamException {
		if (tableName == null) {
			throw new NullPointerException("tableName");
		}
		if (stream == null) {
			throw new NullPointerException("stream");
		}

		XMLStreamReader reader = null;
		List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

		XMLInputFactory factory = XMLInputFactory.newFactory();
		// do not resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		reader = factory.createXMLStreamReader(stream);
		// The loop stops at a row start or at the end of the root element. Names are matched on
		// local name, ignoring case. A row start is handed to readRow, which leaves the cursor on
		// the row's end element. The next pass then moves past it. If the stream ends before any
		// closing rows element, next() throws. The reader is closed on every path; the stream
		// stays open.
		try {
			while (true) {
				if ((reader.isStartElement() && ROW_ELEMENT_NAME.equalsIgnoreCase(reader.getLocalName()))
						|| (reader.isEndElement() && ROOT_ELEMENT_NAME.equalsIgnoreCase(reader.getLocalName()))) {
					if (reader.isEndElement() && ROOT_ELEMENT_NAME.equalsIgnoreCase(reader.getLocalName())) {
						break;
					}
					ret.add(readRow(reader));
				} else {
					reader.next();
				}
			}
		} finally {
			reader.close();
		}

		// Callers get a read-only view.
		return Collections.<Map<String, String>> unmodifiableCollection(ret);
	}

	/**
	 * The reader must be positioned on a row start element. Its attributes are read by index, so
	 * this call works only there.
	 */
	public static final Map<String, String> readRow(final XMLStreamReader reader) throws XMLStreamException {
		if (reader == null) {
			throw new NullPointerException("reader");
		}

		Map<String, String> ret = new HashMap<String, String>();

		for (long i = 0, ac = reader.getAttributeCount(); i < ac; i++) {
			// Keys are local names. If two attributes differ only by prefix, the later one
			// overwrites the earlier.
			ret.put(reader.getAttributeLocalName((int) i), reader.getAttributeValue((int) i));
		}

		// This skips the row's text and moves to its end element. It throws if the row contains
		// child elements.
		reader.getElementText();

		return Collections.unmodifiableMap(ret);
	}

	private static final String ROOT_ELEMENT_NAME = "rows";
	private static final String ROW_ELEMENT_NAME = "row";

	/**
	 * Create private DbUnitTableReader so it could not be instantiated.
	 */
	private DbUnitTableReader() {

	}
}
