package org.xx.armory.docs.test;

import java.io.IOException;

import org.junit.Ignore;
import org.junit.Test;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
import org.xx.armory.docs.impl.Word2003DocumentFactory;

/**
 * Word 2003文档工厂的测试用例。
 */
@Ignore
public class TestWord2003DocumentFactory {

	/**
	 * 载入word 2003文档。
	 * @throws IOException 
	 */
	@Test
	public void testLoadWord2003() throws IOException {
		// The class is marked @Ignore, so this test does not run by default.
		DocumentFactory factory = new Word2003DocumentFactory();

		// Load document.
		Document doc1 = factory.load(getClass().getResourceAsStream("test1.doc"));
		// There is no assertion; the loaded document is only printed.
		System.out.println(doc1);
	}
}
