package org.xx.armory.security;

/**
 * 身份认证访问令牌字符串的加密解密工具。
 */
public interface AuthenticationCrypto {
    /**
     * 加密字符串。
     *
     * @param s 明文。
     * @return 密文，可以直接作为cookie的值。
     */
    String encrypt(String s);

    /**
     * 解密字符串。
     *
     * @param s 密文。
     * @return 明文。
     */
    String decrypt(String s);
}
