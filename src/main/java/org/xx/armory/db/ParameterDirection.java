package org.xx.armory.db;

/**
 * 参数的方向。输入输出参数用 {IN, OUT} 两个方向的集合表示。
 *
 */
public enum ParameterDirection
{
	IN,
	OUT
}
