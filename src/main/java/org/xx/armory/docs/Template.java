package org.xx.armory.docs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 模板。
 */
public interface Template {

	String getTitle();

	String getAuthor();

	String getSubject();

	String[] getKeywords();

	/**
	 * 渲染模板。
	 * @param out Output stream.
	 * @param context Values of the placeholders.
	 * @throws IOException On I/O failure.
	 */
	void render(OutputStream out, TemplateContext context) throws IOException;
}
