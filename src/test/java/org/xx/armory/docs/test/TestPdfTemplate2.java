/*
 * Renders test2.html with a four-value context in two ways, straight to a file and into a byte
 * buffer that is then saved, and checks that both outputs contain the same substituted text.
 * createPdfTemplate builds the style maps and loads the HTML through
 * DocumentFactory.getHtmlFactory, createContext supplies userName, year, month and day, render
 * runs the template and then closes the stream and the template, and check reads the text back
 * through TestPdfTemplate.pdfText. A fresh template and context are made for each render.
 */
package org.xx.armory.docs.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.MapBuilder;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.ElementProperties;
import org.xx.armory.docs.TemplateContext;
import org.xx.armory.docs.impl.PdfTemplate;

public class TestPdfTemplate2 {

	/**
	 * 初始化。
	 * @throws IOException On I/O failure.
	 */
	@BeforeClass
	public static void initOnce() throws IOException {
		// log4j.
		BasicConfigurator.configure();
		// Lowers the HtmlDocumentFactory logger to WARN to keep its lower-level messages out of
		// the test output.
		LogManager.getLogger("org.xx.armory.docs.impl.HtmlDocumentFactory").setLevel(Level.WARN);
	}

	/**
	 * 渲染到文件。
	 * @throws IOException 
	 */
	@Test
	public void testRenderToFile() throws IOException {
		// Renders straight to t2_1.pdf in the temporary folder; render closes the stream.
		File file = new File(FileUtils.getTempDirectory(), "t2_1.pdf");
		// The file is read back after render has closed the stream, so check sees the complete
		// PDF.
		render(FileUtils.openOutputStream(file, false));
		check(FileUtils.readFileToByteArray(file));
	}

	/**
	 * 渲染到缓冲区再保存到文件。
	 * @throws IOException 
	 */
	@Test
	public void testRenderToBuffer() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		render(out);
		// Prints the byte count of the rendered PDF.
		System.out.println(out.toByteArray().length);
		// A copy is saved as t2_2.pdf for inspection, while check reads the buffer itself.
		FileUtils.writeByteArrayToFile(new File(FileUtils.getTempDirectory(), "t2_2.pdf"), out.toByteArray());
		check(out.toByteArray());
	}

	private static void check(byte[] pdf) throws IOException {
		String text = TestPdfTemplate.pdfText(pdf);
		// Each phrase comes from a placeholder: userName, then year, month and day appended as
		// decimal text, giving "2017年12月20日".
		assertTrue(text, text.contains("张三先生/女士："));
		assertTrue(text, text.contains("请于2017年12月20日前来报到"));
		assertTrue(text, text.contains("2 学历证书"));
	}

	/**
	 * 渲染PDF。
	 * @throws IOException 
	 */
	private void render(OutputStream out) throws IOException {
		// 创建模板。
		PdfTemplate tmpl = createPdfTemplate();

		// 执行渲染。
		try {
			tmpl.render(out, createContext());
			// Flushed before close so buffered bytes reach the target.
			out.flush();
		} finally {
			try {
				// Close failures are ignored so they do not hide an exception from render; the
				// template is closed even when render throws.
				out.close();
			} catch (IOException ex) {
				;
			}
			tmpl.close();
		}
	}

	/**
	 * 创建上下文。
	 * @return 上下文。
	 */
	private TemplateContext createContext() {
		// 上下文。
		TemplateContext ctx = new TemplateContext();
		ctx.put("userName", "张三");
		// Integer values are substituted through their string form, e.g. 12 becomes "12".
		ctx.put("year", 2017);
		ctx.put("month", 12);
		ctx.put("day", 20);
		return ctx;
	}

	/**
	 * 创建PDF模版。
	 * 
	 * @return PDF模版。
	 * @throws IOException 
	 */
	private static PdfTemplate createPdfTemplate() throws IOException {
		/** 文档属性。 */
		ElementProperties documentProperties = new ElementProperties() {{
			put("font-family", TestPdfTemplate.FONT);
			put("font-size", 12);
		}};

		/** 段落属性。 */
		Map<String, ElementProperties> paraProperties;
		{
			// Paragraph styles by class name; the empty key serves paragraphs without a class
			// name.
			paraProperties = new MapBuilder<String, ElementProperties>()
					.put("", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "left");
						put("text-indent", 24);
					}})
					.put("jujian1", new ElementProperties() {{
						put("font-size", 12); // 小四号
						put("text-align", "left");
						put("text-indent", 0);
						// 1.5 * 25 gives a margin-bottom of 37.5.
						put("margin-bottom", 1.5 * 25);
					}})
					.put("jujian2", new ElementProperties() {{
						put("font-size", 12); // 小四号
						put("text-align", "left");
						put("text-indent", 0);
					}})
					.put("juzhong", new ElementProperties() {{
						put("font-size", 12); // 小四号
						put("text-align", "center");
						put("text-indent", 0);
						put("margin-bottom", 1.5 * 25);
					}})
					.put("juzhong1", new ElementProperties() {{
						put("font-size", 12); // 小四号
						put("text-align", "center");
						put("text-indent", 0);
					}})
					.put("rightp", new ElementProperties() {{
						put("font-size", 12); // 小四号
						put("text-align", "right");
						put("text-indent", 0);
						put("margin-bottom", 16);
					}})
					.put("[H1]", new ElementProperties() {{ // 大标题
						put("font-size", 21);
						put("text-align", "center");
						put("font-weight", "bold");
						// 1.5 * 15 gives a margin-top of 22.5.
						put("margin-top", 1.5 * 15);
					}})
					.put("[H2]", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "center");
						put("font-weight", "bold");
						put("margin-top", 1.5 * 2.5);
						// 1.5 * 1.5 * 5.0 gives a margin-bottom of 11.25.
						put("margin-bottom", 1.5 * 1.5 * 5.0);
					}})
					.put("[H3]", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "center");
						put("font-weight", "bold");
						put("margin-top", 1.5 * 15);
						put("margin-bottom", 1.5 * 1.5 * 5.0);
					}})
					.put("[TH]", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "center");
						put("text-indent", 0);
						put("font-weight", "bold");
					}})
					.put("[TD]", new ElementProperties() {{
						put("font-size", 12);
						put("text-align", "center");
						put("text-indent", 0);
					}})
					.buildLinkedHashMap();
		}

		Map<String, ElementProperties> textProperties;
		{
			textProperties = new MapBuilder<String, ElementProperties>()
					.put("strong", new ElementProperties() {{
						put("font-weight", "bold");
					}})
					.put("article", new ElementProperties() {{
						put("color", 0xFF0000);
					}})
					.put("u", new ElementProperties() {{
						put("text-decoration", "underline");
					}})
					.put("rightu", new ElementProperties() {{
						put("text-decoration", "underline");
						// text-align in a text class does not reach the output: createPdfParagraph
						// takes alignment from paragraph properties and reads only font-size,
						// font-weight, color and text-decoration from text properties.
						put("text-align", "right");
					}})
					.buildLinkedHashMap();
		}

		Map<String, ElementProperties> tableProperties;
		{
			tableProperties = new MapBuilder<String, ElementProperties>()
					.put("", new ElementProperties() {{
						// Applied to tables without a class name: 10 above and 2 below each table.
						put("margin-top", 10);
						put("margin-bottom", 2);
					}})
					.buildLinkedHashMap();
		}

		// 原始文档。
		Document document = DocumentFactory.getHtmlFactory().load(TestPdfTemplate2.class.getResourceAsStream("test2.html"));

		// 创建模板。
		// The caller owns the template and closes it after rendering.
		return new PdfTemplate(document, "Test1", "Test prog", "Just for test"
				, new String[] { "PDF", "Template" }
				, documentProperties, paraProperties, tableProperties, textProperties);
	} // createPdfTemplate()
}
