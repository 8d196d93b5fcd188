package org.xx.armory.docs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.impl.Word2003DocumentFactory;

/**
 * Word 2003文档工厂的测试用例。
 */
public class TestWord2003DocumentFactory {

	/**
	 * 载入word 2003文档。
	 * @throws IOException 
	 */
	@Test
	public void testLoadWord2003() throws IOException {
		DocumentFactory factory = new Word2003DocumentFactory();

		// Load document.
		Document doc1 = factory.load(getClass().getResourceAsStream("test1.doc"));
		System.out.println(doc1);

		// test1.doc is a Word 2003 XML document: a heading, a paragraph and a table, in a section.
		assertEquals(3, doc1.size());
		assertEquals("Heading1", ((Paragraph) doc1.get(0)).getClassName());
		Paragraph p = (Paragraph) doc1.get(1);
		assertEquals("strong", p.get(1).getClassName());
		assertEquals("${Date}", p.get(1).getText());
		assertTrue(p.get(2) instanceof Breaker);
		assertEquals("http://127.0.0.1/report", ((HyperLink) p.get(4)).getUrl());
		Table table = (Table) doc1.get(2);
		assertEquals(2, table.getColumnsCount());
		assertEquals(3000, table.get(0).get(1).getWidth());
		// The merged cell of the second row is not repeated there.
		assertEquals(2, table.get(0).get(0).getRowspan());
		assertEquals("徐汇", table.get(1).get(0).get(0).get(0).getText());
		assertEquals(2, table.get(2).get(0).getColspan());
	}
}
