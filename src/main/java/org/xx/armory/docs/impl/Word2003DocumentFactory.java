package org.xx.armory.docs.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.DocumentFactory;

/**
 * Word 2003文档工厂。
 */
public final class Word2003DocumentFactory extends DocumentFactory {

	/** Logger. */
	private Log logger = LogFactory.getLog(Word2003DocumentFactory.class);

	/**
	 * 构造器。
	 */
	public Word2003DocumentFactory() {
		// The no-argument form runs with debug mode off.
		this(false);
	}

	/**
	 * 构造器。
	 * @param debugMode Debug mode switch (currently ignored).
	 */
	public Word2003DocumentFactory(boolean debugMode) {
		// debugMode is not stored.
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
		// The stream is not read; the result is a new empty Document.
		Document ret = new Document();
		return ret;
	}
}
