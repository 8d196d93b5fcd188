package org.xx.armory.db.tools.autodb;

/**
 * 自动代码生成模板。
 */
public interface CodeTemplate {
	/**
	 * 渲染模板，生成结果。
	 *
	 * @param packageName 目标包名。
	 * @param modules DB模块定义。
	 *
	 * @return 生成的项目二进制数据。
	 *
	 * @throws Exception 生成代码时发生异常。
	 */
	byte[] render(String packageName, Iterable<DbModule> modules) throws Exception;
}
