/*
 * A named, typed argument for a query or procedure, carrying its directions, a settable value, and
 * null and empty checks on that value.
 */
package org.xx.armory.db;

import java.util.Set;

/**
 * 通用额外参数结构，部分数据库引擎有类型需要转换的，可以通过此标识进行处理。
 *
 */
public interface Parameter
{
	String getName();

	ParameterType getParameterType();

	Set<ParameterDirection> getDirections();

	Object getValue();

	boolean isNull();

	boolean isEmpty();

	void setValue(Object value);
}
