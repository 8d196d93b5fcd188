package org.xx.armory.docs;

/**
 * 文档中的块，如段落或表格。
 */
public interface Block {
}
