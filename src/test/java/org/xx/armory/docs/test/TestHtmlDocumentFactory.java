package org.xx.armory.docs.test;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;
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
		// There is no assertion; the test fails only if loading throws.
		System.out.println(doc1);
	}

}
