package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * 表格行，由单元格依次组成。
 */
public class TableRow extends ArrayList<TableCell> {
}
