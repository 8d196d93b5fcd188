/*
 * Parses UTF-8 HTML with the Swing HTML parser and assembles its callbacks into a Document of
 * paragraphs and tables. load hands a Builder to ParserDelegator, and the Builder tracks the
 * current table, row, cell and paragraph as tags open and close. Paragraphs are created lazily on
 * the first non-blank text or br, so block tags only reset paragraph state and empty blocks add
 * nothing. Inline class names form a stack, and text inside an a tag becomes a HyperLink.
 */
package org.xx.armory.docs.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.LinkedList;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
 * HTML文档工厂，用JDK的HTML解析器读入UTF-8编码的HTML。
 * <p>标题成为类名为[H1]..[H6]的段落，单元格里的段落类名为[TH]或[TD]，其它类名取自class属性。</p>
 */
public class HtmlDocumentFactory extends DocumentFactory {

	/** Logger. */
	private final Log logger = LogFactory.getLog(HtmlDocumentFactory.class);

	@Override
	public Document load(InputStream stream) throws IOException {
		Document ret = new Document();
		// The reader already decodes UTF-8, so the final true tells the parser to ignore charset
		// declarations inside the document.
		new ParserDelegator().parse(new InputStreamReader(stream, StandardCharsets.UTF_8), new Builder(ret), true);
		return ret;
	}

	private static int number(Object value, int defaultValue) {
		// Leading digits only, e.g. "20%" gives 20.
		String digits = value == null ? "" : value.toString().trim().replaceAll("\\D.*", "");
		// "auto", "-5" or a missing value keep no leading digits and give the default; a digit run
		// beyond int range makes parseInt throw NumberFormatException.
		return digits.isEmpty() ? defaultValue : Integer.parseInt(digits);
	}

	/**
	 * 把解析器的回调组装成文档。
	 */
	private final class Builder extends HTMLEditorKit.ParserCallback {

		private final Document doc;

		private Table table;

		private TableRow row;

		private TableCell cell;

		private String cellClassName;

		/** 当前段落，遇到文本时才创建。 */
		private Paragraph paragraph;

		private String paragraphClassName;

		/** 行内元素的类名，内层在前。 */
		private final Deque<String> textClassNames = new LinkedList<>();

		private String url;

		/** 在title、style或script中的深度，其中的文本被忽略。 */
		private int skip;

		private Builder(Document doc) {
			this.doc = doc;
		}

		@Override
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			logger.debug("start " + t + " " + a);
			String className = (String) a.getAttribute(HTML.Attribute.CLASS);
			if (t == HTML.Tag.TITLE || t == HTML.Tag.STYLE || t == HTML.Tag.SCRIPT) {
				// A counter rather than a flag, so nested skipped elements only resume text output
				// once all of them have closed.
				skip++;
			} else if (t == HTML.Tag.TABLE) {
				table = new Table(className);
				doc.add(table);
				// Clearing the paragraph keeps text after the table from joining the paragraph
				// that came before it.
				paragraph = null;
			} else if (t == HTML.Tag.TR) {
				row = new TableRow();
				table.add(row);
			} else if (t == HTML.Tag.TD || t == HTML.Tag.TH) {
				// Width, colspan and rowspan each default to 1 when the attribute is absent.
				cell = new TableCell(number(a.getAttribute(HTML.Attribute.WIDTH), 1)
						, number(a.getAttribute(HTML.Attribute.COLSPAN), 1)
						, number(a.getAttribute(HTML.Attribute.ROWSPAN), 1));
				row.add(cell);
				// The cell's own class attribute is ignored; its paragraphs get [TH] or [TD] from
				// the tag.
				cellClassName = t == HTML.Tag.TH ? "[TH]" : "[TD]";
				startParagraph(null);
			} else if (t.toString().matches("h[1-6]")) {
				// The tag name is lowercase, so h2 gives "[H2]".
				startParagraph("[" + t.toString().toUpperCase() + "]");
			} else if (t.isBlock()) {
				startParagraph(className);
			} else {
				// Inline elements with no class inherit the innermost enclosing one, possibly
				// pushing null, which LinkedList accepts.
				textClassNames.push(className != null ? className : textClassNames.peek());
				if (t == HTML.Tag.A) {
					url = (String) a.getAttribute(HTML.Attribute.HREF);
				}
			}
		}

		@Override
		public void handleEndTag(HTML.Tag t, int pos) {
			if (t == HTML.Tag.TITLE || t == HTML.Tag.STYLE || t == HTML.Tag.SCRIPT) {
				skip--;
			} else if (t == HTML.Tag.TABLE) {
				table = null;
				startParagraph(null);
			} else if (t == HTML.Tag.TD || t == HTML.Tag.TH) {
				// Clearing the cell before startParagraph makes the next paragraph class null, and
				// text between cells is dropped.
				cell = null;
				startParagraph(null);
			} else if (t.isBlock()) {
				// The paragraph after a closed block outside a cell has no class name, even inside
				// an outer block that had one.
				startParagraph(null);
			} else {
				textClassNames.poll();
				if (t == HTML.Tag.A) {
					url = null;
				}
			}
		}

		@Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			if (t == HTML.Tag.BR && paragraph() != null) {
				paragraph.add(new Breaker());
			}
		}

		@Override
		public void handleText(char[] data, int pos) {
			String text = new String(data);
			// Whitespace-only runs are dropped, but kept text is not trimmed.
			if (skip == 0 && !text.trim().isEmpty() && paragraph() != null) {
				String className = textClassNames.peek();
				paragraph.add(url != null ? new HyperLink(text, className, url) : new Text(text, className));
			}
		}

		/**
		 * 结束当前段落，下一段文本开始新段落。
		 * @param className Class name of the new paragraph; null gives the cell's default.
		 */
		private void startParagraph(String className) {
			paragraph = null;
			// In a TD cell null gives "[TD]"; outside cells null stays null; an explicit class
			// always wins.
			paragraphClassName = className == null && cell != null ? cellClassName : className;
		}

		/**
		 * @return The current paragraph, created when needed; null for text between table cells.
		 */
		private Paragraph paragraph() {
			// A paragraph exists only inside a cell or outside any table, so text directly inside
			// a table or row yields null and is skipped.
			if (paragraph == null && (cell != null || table == null)) {
				paragraph = new Paragraph(paragraphClassName);
				if (cell != null) {
					cell.add(paragraph);
				} else {
					doc.add(paragraph);
				}
			}
			return paragraph;
		}
	}
}
