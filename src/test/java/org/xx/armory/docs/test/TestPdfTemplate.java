/*
 * Tests for PdfTemplate that render documents, read the PDF text back with iText's
 * PdfTextExtractor and check placeholder substitution, row repetition, page breaks and empty
 * input. initOnce loads test1.html once through HtmlDocumentFactory into the shared document used
 * by testRender, while testPageBreakAndEmpty builds its own small model. Both render with the CJK
 * font file named by FONT, which must exist on the machine. pdfText is also used by
 * TestPdfTemplate2.
 */
package org.xx.armory.docs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.ElementProperties;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TemplateContext;
import org.xx.armory.docs.Text;
import org.xx.armory.docs.impl.HtmlDocumentFactory;
import org.xx.armory.docs.impl.PdfTemplate;

/**
 * PdfTemplate的测试用例。
 */
public class TestPdfTemplate {

	/** 字体：CJK字体文件，由系统属性armory.docs.font指定，缺省为Debian包fonts-wqy-microhei的字体。 */
	static final String FONT = System.getProperty("armory.docs.font", "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0");

	/** Html文档。 */
	private static Document document;

	/**
	 * 初始化文档。
	 * @throws IOException On I/O failure.
	 */
	@BeforeClass
	public static void initOnce() throws IOException {
		// log4j.
		BasicConfigurator.configure();

		// HTML文档。
		DocumentFactory factory = new HtmlDocumentFactory();
		// The resource is resolved relative to this class's package.
		document = factory.load(TestPdfTemplate.class.getResourceAsStream("test1.html"));
	}

	/**
	 * 显示文档内容。
	 * @throws IOException 
	 */
	@Test
	public void testRender() throws IOException {
		/** 文档属性。 */
		ElementProperties documentProperties = new ElementProperties() {{
			// A font file path; rendering needs this file to exist on the machine running the test.
			put("font-family", FONT);
			put("font-size", 12);
		}};

		/** 段落属性。 */
		Map<String, ElementProperties> paraProperties;
		{
			// Keys must equal the class names the loaded elements carry; the empty key serves
			// paragraphs without a class name.
			paraProperties = new HashMap<String, ElementProperties>() { private static final long serialVersionUID = 1;
				{
					put("", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "left");
						put("text-indent", 24);
					}});
					put("[H1]", new ElementProperties() {{
						put("font-size", 24);
						put("text-align", "center");
						put("font-weight", "bold");
					}});
					put("[H2]", new ElementProperties() {{
						put("font-size", 14);
						put("text-align", "center");
						put("font-weight", "bold");
					}});
					put("[H3]", new ElementProperties() {{
						put("font-size", 14);
						put("text-align", "center");
						put("font-weight", "bold");
					}});
					put("[TH]", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "center");
						put("text-indent", 0);
						put("font-weight", "bold");
					}});
					put("[TD]", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "center");
						put("text-indent", 0);
					}});
				}
			};
		}

		/** 表格属性。 */
		Map<String, ElementProperties> tableProperties;
		{
			tableProperties = new HashMap<String, ElementProperties>() { private static final long serialVersionUID = 1;
				{
					put("", new ElementProperties() {{
						put("margin-top", 10);
						put("margin-bottom", 2);
					}});
				}
			};
		}

		/** 文本属性。 */
		Map<String, ElementProperties> textProperties;
		{
			// Text classes only change weight, color and underlining; sizes come from the
			// paragraph chain.
			textProperties = new HashMap<String, ElementProperties>() { private static final long serialVersionUID = 1;
				{
					put("strong", new ElementProperties() {{
						put("font-weight", "bold");
					}});
					put("articlered", new ElementProperties() {{
						put("color", 0xFF0000);
					}});
					put("notice", new ElementProperties() {{
						put("text-decoration", "underline");
					}});
				}
			};
		}

		System.out.println(document);

		// 创建模板。
		PdfTemplate tmpl = new PdfTemplate(document, "Test1", "Test prog", "Just for test", new String[] { "PDF", "Template" }, documentProperties, paraProperties, tableProperties, textProperties);

		// 输出流。
		File file = new File(FileUtils.getTempDirectory(), "t1.pdf");
		// Opened with append false, so an earlier t1.pdf is overwritten.
		OutputStream out = FileUtils.openOutputStream(file, false);

		// 上下文。
		TemplateContext ctx = new TemplateContext();
		ctx.put("Date", "1995-3-4");
		ctx.put("Date2", "2003-5-6");
		ctx.put("Pos", "上海市徐汇区");
		ctx.put("R1", "97.34");
		// The row holding AA and CC repeats five times, the longest array; CC cycles by pass
		// number 0 to 4 as 79, 82, 79, 82, 79, which the assertion below checks.
		ctx.put("AA", new String[] { "A1", "A2", "A3", "A4", "A5"});
		ctx.put("CC", new int[] { 79, 82 });

		// 执行渲染。
		try {
			// Writes t1.pdf into the temporary folder.
			tmpl.render(out, ctx);
		} finally {
			try {
				// A close failure is ignored so it does not hide an exception from render; the
				// template is closed either way.
				out.close();
			} catch (IOException ex) {
				;
			}
			tmpl.close();
		}

		// The file is read back only after the stream is closed so the whole PDF is present.
		String text = pdfText(FileUtils.readFileToByteArray(file));
		assertTrue(text, text.contains("本报告于1995-3-4在上海市徐汇区完成，复核日期为2003-5-6。"));
		// The link's placeholder is filled too.
		assertTrue(text, text.contains("详见报告 1995-3-4"));
		assertTrue(text, text.contains("A1 温度 79\nA2 温度 82\nA3 温度 79\nA4 温度 82\nA5 温度 79"));
		// The paragraph after the repeated row reads the arrays' first items again.
		assertTrue(text, text.contains("首个读数：79"));
	} // testRender()

	/**
	 * 分页符、空数组变量和空表格。
	 * @throws IOException 
	 */
	@Test
	public void testPageBreakAndEmpty() throws IOException {
		// Null class names make every style lookup use the empty key, which is absent here because
		// the maps are null.
		Paragraph p = new Paragraph(null);
		// Empty maps to an empty array, which substitutes as "", so this run prints "before".
		p.add(new Text("before${Empty}", null));
		// A text of a single form feed starts a new page.
		p.add(new Text("\f", null));
		p.add(new Text("after", null));
		Document doc = new Document();
		doc.add(p);
		// An empty table becomes a one-column table without cells and adds no text.
		doc.add(new Table(null));

		TemplateContext ctx = new TemplateContext();
		ctx.put("Empty", new String[0]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Null metadata and style maps are allowed; the text is styled only by these document
		// properties.
		new PdfTemplate(doc, null, null, null, null, new ElementProperties() {{
			put("font-family", FONT);
			put("font-size", 12);
		}}, null, null, null).render(out, ctx);

		// The form-feed run starts a second page.
		assertEquals(2, new PdfReader(out.toByteArray()).getNumberOfPages());
		// pdfText adds a newline after each page: "before" from page 1 and "after" from page 2.
		assertEquals("before\nafter\n", pdfText(out.toByteArray()));
	}

	/**
	 * 读出PDF的文本。
	 */
	static String pdfText(byte[] pdf) throws IOException {
		PdfReader reader = new PdfReader(pdf);
		StringBuilder ret = new StringBuilder();
		// iText page numbers start at 1.
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			ret.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
		}
		reader.close();
		return ret.toString();
	}

}
