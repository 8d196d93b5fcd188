package org.xx.armory.objectparser;

import java.io.InputStream;
import java.util.Collection;

/**
 * 用于解析源文件的接口。如有需要，可由本接口直接实现也可通过继承以下分类实现：
 * <ul>
 * <li>{@link org.xx.armory.objectparser.impl.XMLFileParser XMLFileParser}：XML文档解析器。</li>
 * </ul>
 * 
 * @param <T>
 *            解析结果。
 */
public interface SourceFileParser<T extends ParsedObject> {
	/**
	 * 执行源文件解析操作。
	 * 
	 * @param fileName
	 *            要解析的文件的名称。
	 * @param result
	 *            存储解析结果的对象集合。
	 */
	public void parse(String fileName, Collection<? super T> result);

	/**
	 * 此方法从input读出文件内容并作解析。<em>该流在调用本方法后
	 * 不会被解析器关闭，客户应记得在使用后将其关闭。</em>
	 * 
	 * @param input
	 *            从指定流中读出待解析的文件内容。
	 * @param result
	 *            存储解析结果的对象集合。
	 */
	public void parse(InputStream input, Collection<? super T> result);
}
