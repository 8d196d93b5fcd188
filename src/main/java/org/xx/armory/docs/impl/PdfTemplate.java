/*
 * Renders a Document model of paragraphs and tables into a PDF with iText, styling each element
 * from property maps keyed by class name and filling ${name} placeholders from a TemplateContext.
 * render walks the top-level blocks and hands each one to createPdfParagraph or createPdfTable,
 * and table cells call createPdfParagraph again for their paragraphs. Styles are combined with
 * ElementProperties.extend: document properties, then the paragraph or table class, then the text
 * class. The repeatCount and maxRepeatCount fields are shared by the two builders: placeholder
 * substitution reads and raises them, and createPdfTable repeats a row until they meet.
 */
package org.xx.armory.docs.impl;

import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.docs.Block;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.ElementProperties;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TableCell;
import org.xx.armory.docs.TableRow;
import org.xx.armory.docs.Template;
import org.xx.armory.docs.TemplateContext;
import org.xx.armory.docs.Text;

/**
 * PDF模板。
 */
public class PdfTemplate implements Template, Closeable {

	/** Logger. */
	private Log logger = LogFactory.getLog(PdfTemplate.class);

	/** 模板变量（占位符）。 */
	private static final Pattern PLACE_HOLDER = Pattern.compile(
			String.join("\n", 
				"(?<![\\$\\{\\}]) # Leading chars.",
				"\\$\\{([a-z0-9_]+)\\} # Placeholder name.",
				"(?![\\$\\{\\}]) # Tailing chars.\n"),
			Pattern.CASE_INSENSITIVE
			+ Pattern.COMMENTS
			+ Pattern.DOTALL);

	private final String title;

	private final String author;

	private final String subject;

	private final String[] keywords;

	private final Document doc;

	/**
	 * Base of every style chain; when null is passed, the constructor substitutes a set holding
	 * only font-size 9.
	 */
	private final ElementProperties documentProperties;

	/**
	 * Paragraph styles by class name; the entry under the empty key is used for paragraphs whose
	 * class name is null (see props).
	 */
	private final Map<String, ElementProperties> paragraphProperties;

	private final Map<String, ElementProperties> tableProperties;

	/**
	 * Text styles by class name; of the merged text properties only font-size, font-weight, color
	 * and text-decoration affect the output.
	 */
	private final Map<String, ElementProperties> textProperties;

	/** 持续表格折叠的最大重复次数。 */
	private int maxRepeatCount;

	/** 持续表格当前折叠的重复次数。 */
	private int repeatCount;

	/**
	 * Constructor.
	 * @param doc Document.
	 * @param title PDF title.
	 * @param author PDF author.
	 * @param subject PDF subject.
	 * @param keywords PDF keywords.
	 * @param documentProperties Document properties.
	 * @param paragraphProperties Paragraph styles.
	 * @param tableProperties Table properties.
	 * @param textProperties Text styles.
	 */
	public PdfTemplate(Document doc, String title, String author, String subject, String[] keywords
		, ElementProperties documentProperties
		, Map<String, ElementProperties> paragraphProperties
		, Map<String, ElementProperties> tableProperties
		, Map<String, ElementProperties> textProperties) {
		super();
		// Only doc is required; null strings become empty, null keywords an empty array and null
		// maps empty maps, so later lookups need no null checks.
		Validators.notNull(doc, "doc");
		this.doc = doc;
		this.title = StringUtils.trimToEmpty(title);
		this.author = StringUtils.trimToEmpty(author);
		this.subject = StringUtils.trimToEmpty(subject);
		this.keywords = keywords == null ? new String[0] : keywords;
		this.documentProperties = documentProperties == null ? new ElementProperties() {{
			put("font-size", 9);
		}} : documentProperties;
		this.paragraphProperties = paragraphProperties == null ? new HashMap<String, ElementProperties>() : paragraphProperties;
		this.tableProperties = tableProperties == null ? new HashMap<String, ElementProperties>() : tableProperties;
		this.textProperties = textProperties == null ? new HashMap<String, ElementProperties>() : textProperties;

		// These counters drive row repetition in createPdfTable, which resets them around each row;
		// they live on the instance, so one template should not render from two threads at once.
		this.repeatCount = 0;
		this.maxRepeatCount = 0;
	}

	@Override
	public final String getTitle() {
		return title;
	}

	@Override
	public final String getAuthor() {
		return author;
	}

	@Override
	public final String getSubject() {
		return subject;
	}

	@Override
	public final String[] getKeywords() {
		return keywords;
	}

	@Override
	public void render(OutputStream out, TemplateContext context) throws IOException {
		com.itextpdf.text.Document pdfDoc = new com.itextpdf.text.Document();
		PdfWriter pdfWriter = null;
		try {
			// Document.
			pdfWriter = PdfWriter.getInstance(pdfDoc, out);
			// The writer is attached to pdfDoc before it is opened, so everything added afterwards
			// is written to out.
			pdfDoc.open();

			// 文档属性。
			pdfDoc.addAuthor(author);
			pdfDoc.addTitle(title);
			pdfDoc.addSubject(subject);
			// Keywords are joined with ", ", e.g. {"PDF", "Template"} gives "PDF, Template".
			pdfDoc.addKeywords(StringUtils.join(keywords, ", "));
			pdfDoc.addCreationDate();

			// 向文档添加元素。
			for (Block block : doc) {
				// Blocks that are neither Paragraph nor Table are skipped; every top-level block
				// starts from documentProperties.
				if (block instanceof Paragraph) {
					pdfDoc.add(createPdfParagraph((Paragraph) block, documentProperties, context));
				} else
				if (block instanceof Table) {
					pdfDoc.add(createPdfTable((Table) block, documentProperties, context));
				}
			}

			// The document is closed here only when every block was added; an exception skips it
			// and goes to the finally block.
			pdfDoc.close();

		} catch(IOException ex) {
			throw ex;

		} catch(DocumentException ex) {
			// iText's DocumentException is wrapped so callers only have to handle IOException.
			throw new IOException(ex);

		} finally {
			// Errors from closing the writer are swallowed so they cannot replace an exception
			// already thrown from the try block.
			if (pdfWriter != null) {
				try {
					pdfWriter.close();
				} catch (Exception ex) {
					;
				}
			}
		} // try
	} // render()

	/**
	 * 创建pdf段落。
	 * @param paragraph
	 * @param pProperties Parent's properties.
	 * @param tContext
	 * @return pdf段落。
	 * @throws DocumentException 
	 * @throws IOException 
	 */
	private com.itextpdf.text.Paragraph createPdfParagraph(Paragraph paragraph
			, ElementProperties pProperties
			, TemplateContext tContext) throws DocumentException, IOException {
		com.itextpdf.text.Paragraph ret;
		if(paragraph.isEmpty()) {
			ret = new com.itextpdf.text.Paragraph();
		} else {
			ret = new com.itextpdf.text.Paragraph();
		}

		// Paragraph properties.
		ElementProperties paragraphProps = ElementProperties.extend(
				pProperties, props(paragraphProperties, paragraph.getClassName()));

		// 段落属性。
		ret.setAlignment(alignment(paragraphProps.getString("text-align")));
		ret.setFirstLineIndent(paragraphProps.getFloat("text-indent"));
		ret.setIndentationLeft(paragraphProps.getFloat("margin-left"));
		ret.setIndentationRight(paragraphProps.getFloat("margin-right"));
		ret.setSpacingAfter(paragraphProps.getFloat("margin-bottom"));
		ret.setSpacingBefore(paragraphProps.getFloat("margin-top"));
		// Line spacing is 1.5 times the font size: size 12 gives a leading of 18.
		ret.setLeading(paragraphProps.getFloat("font-size") * 1.5f);

		// Font.
		BaseFont baseFont = BaseFont.createFont(paragraphProps.getString("font-family"), BaseFont.IDENTITY_H, false);

		// 添加段落文本内容。
		for (Text element : paragraph) {
			// Text properties.
			ElementProperties elementProps = ElementProperties.extend(paragraphProps, props(textProperties, element.getClassName()));

			// Text properties.
			float fontSize = elementProps.getFloat("font-size");
			// One Font per text run, sharing the paragraph's BaseFont; only bold is mapped to a
			// style, and the color integer goes to BaseColor as is.
			Font font = new Font(baseFont, fontSize
					, style(bold(elementProps.getString("font-weight")), false) // italic is not supported
					, bcolor(elementProps.getInteger("color")));

			// 替换模板变量。
			String text = element.getText();
			StringBuilder buf = new StringBuilder();
			// PLACE_HOLDER matches ${name}, where name is letters, digits or underscores in any
			// case, and only when not directly preceded or followed by $, { or }; so "$${Date}"
			// and "${Date}}" stay unchanged. Text between matches is copied through pos.
			Matcher m = PLACE_HOLDER.matcher(text);
			int pos = 0;
			while(m.find()) {
				buf.append(text.substring(pos, m.start()));
				String key = m.group(1); 
				Object value = tContext.get(key);
				// An array value picks the item at repeatCount % length and raises maxRepeatCount,
				// which makes the enclosing table row repeat. An empty array gives empty text.
				if(value != null && value.getClass().isArray()) {
					// Example: with AA of five items and CC of two, on pass 3 of the row AA yields
					// "A4" and CC yields item 3 % 2 = 1, i.e. 82; maxRepeatCount becomes 5.
					int length = Array.getLength(value);
					if(length > this.maxRepeatCount) {
						this.maxRepeatCount = length;
					}
					Object item = length == 0 ? "" : Array.get(value, this.repeatCount % length);
					buf.append(item);
				} else {
					// A key the context lacks is written back as ${key}; other values are appended
					// through their string form, e.g. Integer 2017 gives "2017".
					buf.append(value == null ? ("${" + key + "}") : value);
				}
				pos = m.end(0);
			}
			// Copies the text after the last match; with no match pos is still 0 and the whole
			// text is copied.
			if(pos != text.length()) {
				buf.append(text.substring(pos));
			}

			// For a HyperLink the link text is substituted, while the URL is used unchanged.
			if (element instanceof HyperLink) {
				String url = ((HyperLink) element).getUrl();
				Anchor anchor = new Anchor(buf.toString(), font);
				anchor.setReference(url);
				ret.add(anchor);
			} else
			if (element instanceof Breaker) {
				// A Breaker becomes a line break and its own text is not used.
				ret.add(Chunk.NEWLINE);
			} else {
				String s = buf.toString();
				// Only a run whose whole substituted text is a single form feed becomes a page
				// break; a form feed inside longer text stays text.
				if(s.equals("\f")) {
					ret.add(Chunk.NEXTPAGE);
				} else {
					Chunk chunk = new Chunk(buf.toString(), font);
					if (underline(elementProps.getString("text-decoration"))) {
						// Underline of thickness 0.5, a quarter of the font size below the
						// baseline: size 12 gives -3.
						chunk.setUnderline(0.5f, fontSize * (-0.25f));
					}
					ret.add(chunk);
				}
			} // if(anchor)
		} // for

		return ret;
	} // createPdfParagraph()

	/**
	 * 创建pdf表格。
	 * @param table
	 * @param pProperties
	 * @param context
	 * @return
	 * @throws DocumentException IOException 
	 */
	private PdfPTable createPdfTable(Table table, ElementProperties pProperties, TemplateContext context) throws DocumentException, IOException {
		PdfPTable ret;
		int colsCount = table.getColumnsCount();

		// 创建表格。
		if(table.isEmpty()) {
			// A table with no rows still gets one column.
			ret = new PdfPTable(1);
		} else {
			ret = new PdfPTable(colsCount); 
		}
		ret.setWidthPercentage(100);

		// 计算表格列宽数组。
		if(colsCount <= 1) {
			ret.setWidths(new int[] {1});
		} else {
			int[] columnWidths = new int[colsCount];
			for(int i = 0; i < colsCount; i++) {
				columnWidths[i] = table.get(0).get(i).getWidth();
			}
			ret.setWidths(columnWidths);
		}

		// 表格属性。
		ElementProperties tableProps = ElementProperties.extend(pProperties, props(tableProperties, table.getClassName()));
		// "align" other than left, center or right, or missing, gives -1 from alignment.
		ret.setHorizontalAlignment(alignment(tableProps.getString("align")));
		ret.setSpacingAfter(tableProps.getFloat("margin-bottom"));
		ret.setSpacingBefore(tableProps.getFloat("margin-top"));

		// 逐行逐列添加单元格。
		for (TableRow row : table) {
			// 持续循环配置。
			this.repeatCount = 0;
			this.maxRepeatCount = 0;

			// The do-while runs each row at least once; maxRepeatCount is only raised during the
			// first pass, when a cell's placeholder yields an array, so a row without arrays runs
			// once and one with arrays of 5 and 2 runs five times.
			do {
				for (TableCell cell : row) {
					// 创建并配置PDF单元格。
					PdfPCell pdfCell = new PdfPCell();
					// Cell alignment and padding are fixed here and not taken from any properties.
					pdfCell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
					pdfCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
					pdfCell.setPaddingTop(0);
					pdfCell.setPaddingBottom(5);
					pdfCell.setNoWrap(false);

					// 添加段落。
					for(Paragraph p : cell) {
						// Cell paragraphs start from pProperties, the table's parent properties,
						// not from the merged tableProps.
						pdfCell.addElement(createPdfParagraph(p, pProperties, context));
					}

					pdfCell.setColspan(cell.getColspan());
					pdfCell.setRowspan(cell.getRowspan());
					ret.addCell(pdfCell);
				} // for(cell)

				this.repeatCount++;
			} while(this.repeatCount < this.maxRepeatCount);
			// Reset so paragraphs after the table read array items at index 0.
			this.repeatCount = 0;
		} // for(row)

		return ret;
	} // createPdfTable()

	/**
	 * 关闭模板。
	 * @throws IOException 
	 */
	@Override
	public void close() throws IOException {
	}

	/**
	 * Turns a class-name string into the style sets passed to ElementProperties.extend. A null
	 * name looks up the empty key; otherwise the name is split on whitespace, e.g. "strong notice"
	 * gives two lookups. Unknown names give null items, and the empty-key entry is not added when
	 * a class name is present.
	 */
	private static ElementProperties[] props(Map<String, ElementProperties> map, String className) {
		if(className == null) {
			return new ElementProperties[] { map.get("") };
		}
		String[] cnames = className.split("\\s+");
		ElementProperties[] ret = new ElementProperties[cnames.length];
		for(int i = 0; i < cnames.length; i++) {
			ret[i] = map.get(cnames[i].trim());
		}
		return ret;
	}

	/**
	 * Case-insensitive; null or any other value gives -1.
	 */
	private static int alignment(String align) {
		return "left".equalsIgnoreCase(align) ? Element.ALIGN_LEFT
				: ("center".equalsIgnoreCase(align) ? Element.ALIGN_CENTER
						: ("right".equalsIgnoreCase(align) ? Element.ALIGN_RIGHT
								: -1));
	}

	private static BaseColor bcolor(int color) {
		return new BaseColor(color);
	}

	private static boolean bold(String fontWeight) {
		return "bold".equalsIgnoreCase(fontWeight);
	}

	private static boolean underline(String textDecoration) {
		return "underline".equalsIgnoreCase(textDecoration);
	}

	/**
	 * Combines iText style bit flags; with neither bold nor italic the result is 0.
	 */
	private static int style(boolean bold, boolean italic) {
		return (bold ? Font.BOLD : 0)
				| (italic ? Font.ITALIC : 0);
	}
}
