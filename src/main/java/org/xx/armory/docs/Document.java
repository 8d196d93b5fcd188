package org.xx.armory.docs;

import java.util.ArrayList;

/**
 * 文档，由块（段落、表格）依次组成。
 */
public class Document extends ArrayList<Block> {
}
