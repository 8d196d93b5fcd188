/*
 * Builds the document model from a Word 2003 XML (WordprocessingML) stream. load parses it with a
 * namespace-aware DOM parser and passes w:body to readBlocks, which turns w:p into a Paragraph
 * through readParagraph and readRuns, turns w:tbl into a Table through readTable, and descends
 * into any other element. Style names from w:val attributes become class names. The child,
 * children, attr and val helpers accept null and return null or empty results, so chains such as
 * child(child(p, "pPr"), "pStyle") give null when an element is absent instead of failing.
 */
package org.xx.armory.docs.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xx.armory.commons.Converter;
import org.xx.armory.docs.Block;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TableCell;
import org.xx.armory.docs.TableRow;
import org.xx.armory.docs.Text;

/**
 * Word 2003文档工厂，读入Word 2003 XML文档（WordprocessingML）。
 * <p>段落和表格的类名取自其样式（w:pStyle、w:rStyle、w:tblStyle）。</p>
 */
public final class Word2003DocumentFactory extends DocumentFactory {

	/** Logger. */
	private Log logger = LogFactory.getLog(Word2003DocumentFactory.class);

	/** WordprocessingML的命名空间。 */
	private static final String W = "http://schemas.microsoft.com/office/word/2003/wordml";

	/**
	 * 构造器。
	 */
	public Word2003DocumentFactory() {
		this(false);
	}

	/**
	 * 构造器。
	 * @param debugMode Debug mode switch (currently ignored).
	 */
	public Word2003DocumentFactory(boolean debugMode) {
		super();
	}

	/**
	 * 载入word 2003文档。
	 * @param stream Document input stream.
	 * @return Document.
	 * @throws IOException On I/O failure.
	 */
	@Override
	public Document load(InputStream stream) throws IOException {
		Document ret = new Document();
		Element root;
		try {
			// Namespace awareness is needed because isW compares getNamespaceURI and getLocalName,
			// which a parser without it leaves null.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
		} catch (ParserConfigurationException | SAXException ex) {
			// Parser setup and XML errors are wrapped so load only throws IOException.
			throw new IOException(ex);
		}
		// Without a w:body, child returns null and readBlocks adds nothing, giving an empty
		// Document.
		readBlocks(child(root, "body"), ret);
		return ret;
	}

	private static void readBlocks(Element parent, List<Block> blocks) {
		// Blocks are appended in document order at any depth, e.g. a w:p inside wx:sect inside
		// wx:sub-section.
		for (Element e : children(parent, null)) {
			if (isW(e, "p")) {
				blocks.add(readParagraph(e));
			} else if (isW(e, "tbl")) {
				blocks.add(readTable(e));
			} else {
				// Sections (wx:sect, wx:sub-section) hold further blocks.
				readBlocks(e, blocks);
			}
		}
	}

	private static Paragraph readParagraph(Element p) {
		// The class name comes from w:pPr/w:pStyle/@w:val and is null when any part of that path
		// is missing.
		Paragraph ret = new Paragraph(val(child(child(p, "pPr"), "pStyle")));
		readRuns(p, ret, null);
		return ret;
	}

	/**
	 * url is null outside hyperlinks; inside w:hlink it holds the w:dest value and is passed down
	 * so each w:t within becomes a HyperLink. Children of a run other than w:t and w:br, such as
	 * w:rPr, add nothing.
	 */
	private static void readRuns(Element parent, Paragraph paragraph, String url) {
		for (Element e : children(parent, null)) {
			if (isW(e, "r")) {
				String className = val(child(child(e, "rPr"), "rStyle"));
				for (Element c : children(e, null)) {
					if (isW(c, "t")) {
						String text = c.getTextContent();
						// Each w:t becomes its own item, so a run with several w:t gives several
						// texts sharing one class name.
						paragraph.add(url != null ? new HyperLink(text, className, url) : new Text(text, className));
					} else if (isW(c, "br")) {
						paragraph.add(new Breaker());
					}
				}
			} else if (isW(e, "hlink")) {
				readRuns(e, paragraph, e.getAttributeNS(W, "dest"));
			} else {
				// Runs may be wrapped, e.g. in w:fldSimple or smart tags.
				readRuns(e, paragraph, url);
			}
		}
	}

	private static Table readTable(Element tbl) {
		// merging maps a grid column to the cell that began a vertical merge there, so
		// continuation cells in later rows can extend it.
		Table ret = new Table(val(child(child(tbl, "tblPr"), "tblStyle")));
		// Cells that start a vertical merge, by grid column.
		Map<Integer, TableCell> merging = new HashMap<>();
		for (Element tr : children(tbl, "tr")) {
			TableRow row = new TableRow();
			int column = 0;
			for (Element tc : children(tr, "tc")) {
				Element tcPr = child(tc, "tcPr");
				// The span comes from w:gridSpan, with 1 as the fallback passed to
				// Converter.toInt.
				int colspan = Converter.toInt(val(child(tcPr, "gridSpan")), 1);
				Element vmerge = child(tcPr, "vmerge");
				TableCell above = merging.get(column);
				// A w:vmerge whose val is not "restart" (including no val) continues the cell
				// above when one is recorded for this column; no cell is added to this row. E.g.
				// restart in row 1 and a bare w:vmerge in row 2 give rowspan 2, and row 2's first
				// cell is its next w:tc.
				if (vmerge != null && !"restart".equals(val(vmerge)) && above != null) {
					// A continued cell makes the cell above it span one more row.
					above.setRowspan(above.getRowspan() + 1);
				} else {
					// Width from w:tcW's w:w, at least 1.
					TableCell cell = new TableCell(Math.max(1, Converter.toInt(attr(child(tcPr, "tcW"), "w"), 1)), colspan, 1);
					for (Element p : children(tc, "p")) {
						cell.add(readParagraph(p));
					}
					row.add(cell);
					// A merge start is recorded for this column; a cell without w:vmerge clears
					// the column so a later continuation there starts a new cell.
					if (vmerge != null) {
						merging.put(column, cell);
					} else {
						merging.remove(column);
					}
				}
				// Advancing by the span keeps the keys as grid columns: a cell spanning 2 at
				// column 0 puts the next cell at column 2.
				column += colspan;
			}
			ret.add(row);
		}
		return ret;
	}

	/**
	 * @return Child elements in the WordprocessingML namespace with the local name, or all child
	 * elements when the name is null; none when parent is null.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> ret = new ArrayList<>();
		// Only direct children are scanned, in document order.
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || isW((Element) n, name))) {
				ret.add((Element) n);
			}
		}
		return ret;
	}

	private static Element child(Element parent, String name) {
		List<Element> ret = children(parent, name);
		return ret.isEmpty() ? null : ret.get(0);
	}

	private static boolean isW(Element e, String name) {
		return W.equals(e.getNamespaceURI()) && name.equals(e.getLocalName());
	}

	private static String attr(Element e, String name) {
		// A null element or a missing attribute gives null, so callers' Converter.toInt fallbacks
		// apply.
		return e == null || !e.hasAttributeNS(W, name) ? null : e.getAttributeNS(W, name);
	}

	private static String val(Element e) {
		return attr(e, "val");
	}
}
