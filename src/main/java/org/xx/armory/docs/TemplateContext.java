package org.xx.armory.docs;

import java.util.HashMap;

/**
 * 模板上下文：模板变量名到值的映射；数组值使所在的表格行重复。
 */
public class TemplateContext extends HashMap<String, Object> {
}
