package org.xx.armory.security.impl;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.security.AuthenticationCrypto;

/**
 * <p>
 * 缺省的加密解密工具。
 * </p>
 * <p>
 * 使用 {@link CryptographicUtils} 的 {@code DES} 加密（密钥来自可选的资源 {@code /armory-sec.key}，没有密钥时不加密），
 * 再转换为 {@code url base64} 字符串，所以结果可以直接作为cookie的值。
 * </p>
 */
public class DefaultAuthenticationCrypto implements AuthenticationCrypto {
    @Override
    public String encrypt(String s) {
        try {
            return CryptographicUtils.encryptWithBase64(s);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public String decrypt(String s) {
        try {
            return CryptographicUtils.decryptWithBase64(s);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
