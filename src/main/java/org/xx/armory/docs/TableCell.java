package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * 表格单元格，由段落依次组成。
 */
public class TableCell extends ArrayList<Paragraph> {

	private final int width;

	private final int colspan;

	private int rowspan;

	/**
	 * 构造器。
	 * @param width Relative width of the column(s).
	 * @param colspan Columns the cell spans.
	 * @param rowspan Rows the cell spans.
	 */
	public TableCell(int width, int colspan, int rowspan) {
		this.width = width;
		this.colspan = colspan;
		this.rowspan = rowspan;
	}

	public int getWidth() {
		return width;
	}

	public int getColspan() {
		return colspan;
	}

	public int getRowspan() {
		return rowspan;
	}

	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}
}
