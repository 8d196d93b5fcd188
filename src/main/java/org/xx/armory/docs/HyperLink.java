package org.xx.armory.docs;

/**
 * 超链接，其文本是链接的文字。
 */
public class HyperLink extends Text {

	private final String url;

	/**
	 * 构造器。
	 * @param text Anchor text.
	 * @param className Class name(s); may be null.
	 * @param url Target URL.
	 */
	public HyperLink(String text, String className, String url) {
		super(text, className);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
