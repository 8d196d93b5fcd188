/*
 * Builds one TLS SSLContext when the class is initialized and hands that same instance to every
 * getContext caller. It has no key managers, the provider's default trust managers and a fresh
 * SecureRandom.
 */
package org.xx.armory.http;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

/**
 * 封装SSL工具。
 */
public final class SSLContextUtils {

	private static SSLContext context = createSSLContext();

	/** 构造函数，不允许任何实现。 */
	private SSLContextUtils() {

	}

	/**
	 * 获取一个实例SSL上下文。
	 *
	 * @return SSL上下文。
	 */
	public static SSLContext getContext() {
		return context;
	}

	/**
	 * 创建证书上下文。
	 *
	 * @return 证书上下文实例。
	 */
	private static SSLContext createSSLContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");

			sslContext.init(new KeyManager[] {}, null, new SecureRandom());

			return sslContext;

		} catch (Exception ex) {
			throw new IllegalStateException("cannot create SSL context", ex);
		}
	}
}
