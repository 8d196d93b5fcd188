package org.xx.armory.docs;

import java.io.IOException;
import java.io.InputStream;

import org.xx.armory.docs.impl.HtmlDocumentFactory;

/**
 * 文档工厂，从流中载入文档。
 */
public abstract class DocumentFactory {

	/**
	 * 载入文档。
	 * @param stream Document input stream.
	 * @return Document.
	 * @throws IOException On I/O failure or malformed input.
	 */
	public abstract Document load(InputStream stream) throws IOException;

	/**
	 * 获取HTML文档工厂。
	 * @return A new HTML document factory.
	 */
	public static DocumentFactory getHtmlFactory() {
		return new HtmlDocumentFactory();
	}
}
