/*
 * Guest token built from an empty name, a false flag and an empty map whose keys compare ignoring
 * case.
 */
package org.xx.armory.security;

import java.util.TreeMap;

/**
 * 空身份检查令牌。
 */
public final class GuestAuthenticationToken extends AuthenticationToken {
	private static final long serialVersionUID = 1L;

	/**
	 * 构建一个此类的实例。
	 */
	public GuestAuthenticationToken() {
		super("", false, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
	}
}
