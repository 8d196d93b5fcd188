/*
 * Loads test1.html from the classpath through the HTML factory and checks the resulting model:
 * top-level element count, class names of paragraphs and texts, a line break, a link URL, and
 * table columns, widths, spans and cell text.
 */
package org.xx.armory.docs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.impl.HtmlDocumentFactory;

/**
 * HTML文档工厂的测试用例。
 */
public class TestHtmlDocumentFactory {

	/**
	 * 初始化。配置log4j。
	 */
	@BeforeClass
	public static void initOnce() {
		// Sets up log4j console output so that the factory's logging shows up.
		BasicConfigurator.configure();
	}

	/**
	 * 载入HTML文档。
	 * @throws IOException 
	 */
	@Test
	public void testLoadHtml() throws IOException {
		DocumentFactory factory = new HtmlDocumentFactory();

		// Load document.
		Document doc1 = factory.load(getClass().getResourceAsStream("test1.html"));
		System.out.println(doc1);

		// Headings, paragraphs, the table and the paragraph after it.
		assertEquals(7, doc1.size());
		// Heading class names come back in brackets, the form the PDF style maps use as keys.
		assertEquals("[H1]", ((Paragraph) doc1.get(0)).getClassName());
		assertEquals("articlered", ((Paragraph) doc1.get(3)).get(3).getClassName());
		// Indexes are zero-based, so index 4 is the fifth top-level element and p.get(2) its third
		// child.
		Paragraph p = (Paragraph) doc1.get(4);
		assertEquals("notice", p.get(0).getClassName());
		assertTrue(p.get(2) instanceof Breaker);
		assertEquals("http://127.0.0.1/report", ((HyperLink) p.get(4)).getUrl());
		Table table = (Table) doc1.get(5);
		assertEquals(3, table.getColumnsCount());
		assertEquals(40, table.get(0).get(1).getWidth());
		assertEquals("[TH]", table.get(0).get(0).get(0).getClassName());
		// Placeholders stay as literal text after loading; they are filled only at render time.
		assertEquals("${AA}", table.get(1).get(0).get(0).get(0).getText());
		// Row 2's first cell spans two rows and its second spans two columns.
		assertEquals(2, table.get(2).get(0).getRowspan());
		assertEquals(2, table.get(2).get(1).getColspan());
	}

}
