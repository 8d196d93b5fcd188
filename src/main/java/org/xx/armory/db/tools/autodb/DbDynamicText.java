/*
 * Models one dynamic SQL segment: a prepend string, an append string and a joint operator wrapped
 * around an ordered list of condition items. All three strings are mandatory, while the item list
 * is stored as given and exposed read-only. Identity comes solely from the index inherited from
 * DbText, so equality and hashing ignore the strings and items.
 */
package org.xx.armory.db.tools.autodb;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.xx.armory.commons.Converter;
import org.xx.armory.objectparser.LineInfo;

/**
 * 动态语句文本。
 */
public final class DbDynamicText extends DbText {
	/**
	 * 前置SQL语句。
	 */
	private final String prepend;
	/**
	 * 后置SQL语句。
	 */
	private final String append;
	/**
	 * 链接用运算符。
	 */
	private final String joint;
	/**
	 * 条件语句项。
	 */
	private final List<? extends DbDynamicTextItem> items;

	/**
	 * 构建新对象。
	 *
	 * @param lineInfo 定位信息。
	 * @param index 索引号。
	 * @param prepend 前置SQL语句。
	 * @param append 后置SQL语句。
	 * @param joint 链接用运算符。
	 * @param items 条件语句项。
	 */
	public DbDynamicText(final LineInfo lineInfo, final int index, final String prepend, final String append, final String joint, final Iterable<? extends DbDynamicTextItem> items) {
		super(lineInfo, index);

		// Each string is rejected only when null, with the argument name as the message; empty
		// strings pass.
		if (prepend == null) {
			throw new NullPointerException("prepend");
		}
		if (append == null) {
			throw new NullPointerException("append");
		}
		if (joint == null) {
			throw new NullPointerException("joint");
		}

		this.prepend = prepend;
		this.append = append;
		this.joint = joint;
		// Items keep their given order, which getItems exposes through an unmodifiable view.
		this.items = Converter.toList(items);
	}

	/**
	 * 返回前置SQL语句。
	 *
	 * @return 前置SQL语句。
	 */
	public String getPrepend() {
		return this.prepend;
	}

	/**
	 * 返回后置SQL语句。
	 *
	 * @return 后置SQL语句。
	 */
	public String getAppend() {
		return this.append;
	}

	/**
	 * 返回连接算符。
	 *
	 * @return 连接算符。
	 */
	public String getJoint() {
		return this.joint;
	}

	/**
	 * 返回条件语句项。
	 *
	 * @return 条件语句项。
	 */
	public Collection<DbDynamicTextItem> getItems() {
		return Collections.unmodifiableCollection(this.items);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		var result = 1;
		// Hash uses only the index, consistent with equals below.
		result = prime * result + getIndex();
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		// The cast is safe after the class check; two dynamic texts with index 2 are equal even
		// when their items differ.
		final var other = (DbText)obj;
		return getIndex() == other.getIndex();
	}
}
