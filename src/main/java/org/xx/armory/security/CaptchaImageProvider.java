package org.xx.armory.security;

import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * 产生用于OCR识别的验证码图片。请注意，生产的图片返回时需要为TempFileObject，并放在指定的会话键中。
 */
public interface CaptchaImageProvider {
	/**
	 * 验证码在会话中的键。
	 */
	public static final String CAPTCHA_KEY = "__captcha__";

	/**
	 * 产生验证码图片。
	 * 
	 * @param sctx
	 *            服务操作上下文。
	 * @return 验证码图片。
	 */
	public TempFileObject execute(ServiceContext sctx);
}
