package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * 表格，由行依次组成。
 */
public class Table extends ArrayList<TableRow> implements Block {

	private final String className;

	/**
	 * 构造器。
	 * @param className Class name(s); may be null.
	 */
	public Table(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * 获取列数。
	 * @return The columns the first row spans, 0 for an empty table.
	 */
	public int getColumnsCount() {
		int ret = 0;
		if (!isEmpty()) {
			for (TableCell cell : get(0)) {
				ret += cell.getColspan();
			}
		}
		return ret;
	}
}
