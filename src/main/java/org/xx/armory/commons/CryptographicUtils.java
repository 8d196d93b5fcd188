/*
 * Provides DES encryption and decryption of streams and strings, SHA-1 hashing, and a helper that
 * inserts a salt into a string. The DES key is loaded at most once, lazily, from the classpath
 * resource armory-sec.key through UniqueKeyHolder, and main generates such a key file. encrypt and
 * decrypt push data through a fresh Cipher in 128-byte chunks; when no key could be loaded, both
 * copy input to output unchanged. encryptWithBase64 and decryptWithBase64 add UTF-8 and URL-safe
 * Base64 on top of those two, so a string round-trips only under the same key state. Every hash
 * overload converts its argument to bytes and ends in hash(byte[]).
 */
package org.xx.armory.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 密码相关的工具类, 提供了{@code DES}加密和 {@code hash}的工具.
 */
@SuppressWarnings("unused")
public final class CryptographicUtils
{

    /**
     * Given to both Cipher.getInstance and SecretKeyFactory.getInstance, so the cipher and the key
     * factory always agree; with no mode or padding named, the provider's default transformation
     * for DES applies.
     */
    private static final String CRYPT_ALGORITHM = "DES";

    /**
     * Used by every hash overload through hash(byte[]); SHA-1 digests are 20 bytes long.
     */
    private static final String HASH_ALGORITHM  = "SHA-1";

    /**
     * Substituted by disturb whenever the caller's salt is null, empty or whitespace only.
     */
    private static final String DEFAULT_SALT    = "&*9^a%d$_2#";

    // 禁止实例。
    private CryptographicUtils()
    {

        // Reachable only through reflection; with assertions enabled it throws AssertionError,
        // otherwise the constructor does nothing.
        assert false;
    }

    /**
     * 加密指定的文字并转换为{@code url base64}字符串输出。
     * 
     * @param src
     *            需要加密的文字。
     * @return 返回经过{@code DES}加密并转换为{@code url base64}的字符串，如果{@code src}为{@code null}则返回空字符串。
     * @throws IOException
     *             如果在加密的过程中遇到问题。
     */
    public static String encryptWithBase64(String src) throws IOException
    {

        // 如果不需要加密，则跳过。
        if (src == null) {
            // A null input gives an empty string rather than an exception, and decryptWithBase64
            // maps null to an empty string in the same way.
            return "";
        }

        // The text is always encoded as UTF-8, which decryptWithBase64 assumes when it turns the
        // bytes back into a String.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(src.getBytes(StandardCharsets.UTF_8))) {
            // The URL-safe alphabet uses '-' and '_' instead of '+' and '/', so the result can go
            // into a URL path or query; '=' padding is kept.
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // 先加密。
                encrypt(bis, bos);
                // 再base64.
                return Base64.getUrlEncoder().encodeToString(bos.toByteArray());
            }
        }
    }

    /**
     * 把{@code url base64}字符串转换为二进制并且解密成文字。
     * 
     * @param base64
     *            {@code encrypt}加密后并进行过{@code url base64}的字符串。
     * @return {@code decrypt}解密之后的文字，如果{@code base64}为{@code null}则返回空字符串。
     * @throws IOException
     *             如果在解密的过程中遇到问题。
     */
    public static String decryptWithBase64(String base64) throws IOException
    {

        // 如果不需要解密，则跳过。
        if (base64 == null) {
            return "";
        }

        // The URL decoder rejects '+' and '/' with IllegalArgumentException, so the input must
        // come from encryptWithBase64 or another URL-safe encoder.
        final byte[] src = Base64.getUrlDecoder().decode(base64);
        try (ByteArrayInputStream bis = new ByteArrayInputStream(src)) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                decrypt(bis, bos);
                // Decoded as UTF-8 to match the encoding used by encryptWithBase64.
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * 使用{@code DES}加密算法加密数据.
     * 
     * @param src
     *            需要加密的源.
     * @param dst
     *            需要输出加密后数据的输出流.
     * @throws IOException
     *             如果在加密或者读取源的过程中遇到问题, 会抛出该异常.
     */
    public static void encrypt(InputStream src, OutputStream dst) throws IOException
    {

        // Both streams must be non-null. Neither stream is closed here, so the caller keeps
        // ownership; dst is only flushed at the end.
        Validators.notNull(src, "src");
        Validators.notNull(dst, "dst");

        final int BUFFER_SIZE = 128;

        final Cipher cipher;
        // The first access triggers loadKey exactly once, and JVM class initialization guarantees
        // this even when several threads call in at the same time.
        final SecretKey key = UniqueKeyHolder.INSTANCE;
        if (key == null) {
            // Without a key the bytes pass through unchanged, so the "encrypted" output is then
            // the plaintext itself.
            IOUtils.copy(src, dst);
            return;
        }

        try {
            cipher = Cipher.getInstance(CRYPT_ALGORITHM);
            // A new Cipher is built on each call, so concurrent calls share no cipher state.
            cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
        }
        catch (final GeneralSecurityException ex) {
            throw new ArmoryGenericException("cannot create Cihper", ex);
        }

        // 分块读取和加密.
        final byte[] buf = new byte[BUFFER_SIZE];
        // update emits only whole 8-byte DES blocks and keeps any remainder for the next call; a
        // full 128-byte chunk is exactly 16 blocks.
        int rl = src.read(buf);
        while (rl != -1) {
            dst.write(cipher.update(buf, 0, rl));
            rl = src.read(buf);
        }

        try {
            // doFinal pads and emits the held remainder; without it the last block would be lost.
            // Under the usual DES/ECB/PKCS5Padding default, 20 input bytes give 24 output bytes,
            // and 16 give 24 because a whole padding block is added.
            dst.write(cipher.doFinal());
        }
        catch (GeneralSecurityException ex) {
            throw new ArmoryGenericException("invalid source", ex);
        }
        dst.flush();
    }

    /**
     * 使用{@code DES}加密算法解密数据.
     * 
     * @param src
     *            需要解密的源.
     * @param dst
     *            需要输出解密后数据的输出流.
     * @throws IOException
     *             如果在解密或者读取源的过程中遇到问题, 会抛出该异常.
     */
    public static void decrypt(InputStream src, OutputStream dst) throws IOException
    {

        Validators.notNull(src, "src");
        Validators.notNull(dst, "dst");

        final int BUFFER_SIZE = 128;

        final Cipher cipher;
        final SecretKey key = UniqueKeyHolder.INSTANCE;
        // This pass-through mirrors encrypt, so data written without a key reads back only without
        // one; data encrypted under a key is not readable here when the key is missing.
        if (key == null) {
            IOUtils.copy(src, dst);
            return;
        }

        try {
            cipher = Cipher.getInstance(CRYPT_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new SecureRandom());
        }
        catch (final GeneralSecurityException ex) {
            throw new ArmoryGenericException("cannot create Cihper", ex);
        }

        // 分块读取和解密.
        final byte[] buf = new byte[BUFFER_SIZE];
        int rl = src.read(buf);
        while (rl != -1) {
            // Decrypted output lags the input, because the last block is held until doFinal can
            // check and strip the padding.
            dst.write(cipher.update(buf, 0, rl));
            rl = src.read(buf);
        }

        try {
            dst.write(cipher.doFinal());
        }
        catch (GeneralSecurityException ex) {
            // Input whose length is not a multiple of 8, or whose padding does not check out (as
            // often happens with a wrong key), fails in doFinal and surfaces as
            // ArmoryGenericException.
            throw new ArmoryGenericException("invalid source", ex);
        }
        dst.flush();
    }

    /**
     * 使用 {@link #HASH_ALGORITHM}计算源的hash值.
     * 
     * @param src
     *            需要被计算hash值的源.
     * @return hash值.
     */
    public static byte[] hash(byte[] src)
    {

        MessageDigest md;
        try {
            // A new MessageDigest is created on each call, so no digest state is shared between
            // threads.
            md = MessageDigest.getInstance(HASH_ALGORITHM);
        }
        catch (GeneralSecurityException ex) {
            throw new ArmoryGenericException("cannot create MessageDigest", ex);
        }

        if (src != null) {
            md.update(src);
            return md.digest();
        } else {
            // Null is hashed as an empty array, so hash((byte[])null), hash(new byte[0]), hash("")
            // and hash((String)null) all return the same digest.
            return md.digest(new byte[0]);
        }
    }

    /**
     * 使用 {@link #HASH_ALGORITHM}计算源的hash值.
     * 
     * @param src
     *            需要被计算hash值的源.
     * @return hash值.
     */
    public static byte[] hash(long src)
    {

        // Bytes are laid out least significant first, so 1L becomes {1,0,0,0,0,0,0,0}. Passing the
        // same number as an int hashes only 4 bytes and gives a different digest.
        final byte[] buf = { (byte)(src & 0xFF), (byte)((src >> 8) & 0xFF), (byte)((src >> 16) & 0xFF),
                (byte)((src >> 24) & 0xFF), (byte)((src >> 32) & 0xFF), (byte)((src >> 40) & 0xFF),
                (byte)((src >> 48) & 0xFF), (byte)((src >> 56) & 0xFF) };

        return hash(buf);
    }

    /**
     * 使用 {@link #HASH_ALGORITHM}计算源的hash值.
     * 
     * @param src
     *            需要被计算hash值的源.
     * @return hash值.
     */
    public static byte[] hash(int src)
    {

        // Four bytes, least significant first: 0x01020304 becomes {4,3,2,1}.
        final byte[] buf = { (byte)(src & 0xFF), (byte)((src >> 8) & 0xFF), (byte)((src >> 16) & 0xFF),
                (byte)((src >> 24) & 0xFF) };

        return hash(buf);
    }

    /**
     * 使用UTF-8编码把字符串转换为二进制并且使用
     * {@link #HASH_ALGORITHM}计算hash值.
     * 
     * @param src
     *            需要被计算hash值的源.
     * @return hash值.
     */
    public static byte[] hash(String src)
    {

        if (src == null) {
            return hash((byte[])null);
        }

        try {
            final byte[] buf = src.getBytes("UTF-8");
            return hash(buf);
        }
        catch (UnsupportedEncodingException ex) {
            // Every JVM is required to support UTF-8, so this branch is not reached in practice;
            // its empty result could never match a real 20-byte digest.
            return new byte[0];
        }
    }

    /**
     * 载入 {@code Key}.
     * 
     * @return 如果载入成功,则返回 {@code Key},否则返回 {@code null}.
     */
    private static SecretKey loadKey()
    {

        // The resource is read from the classpath root, so the file written by main must be placed
        // there.
        final InputStream is = CryptographicUtils.class.getResourceAsStream("/armory-sec.key");

        try {
            final String base64 = MiscUtils.readString(is, "utf-8");
            // DESKeySpec reads only the first 8 bytes of the decoded array; the rest of the 128
            // random bytes written by main play no part in the key.
            return SecretKeyFactory.getInstance(CRYPT_ALGORITHM)
                    .generateSecret(new DESKeySpec(Base64.getDecoder().decode(base64)));
        }
        catch (GeneralSecurityException | IOException ex) {
            // Any failure here disables encryption instead of stopping startup, and encrypt and
            // decrypt then pass the data through unchanged.
            getLog().warn("cannot load security key file, cryptographic is disabled", ex);
            return null;
        }
        finally {
            // closeQuietly ignores a null stream and swallows any error raised on close.
            IOUtils.closeQuietly(is);
        }
    }

    private static Log getLog()
    {

        return LogFactory.getLog(CryptographicUtils.class);
    }

    /**
     * 混淆指定的字符串并且返回混淆后的字符串.
     * 
     * @param src
     *            待混淆的字符.
     * @param salt
     *            混淆的盐
     * @return 返回结果不会为 {@code null}.
     */
    public static String disturb(String src, String salt)
    {

        salt = StringUtils.isBlank(salt) ? DEFAULT_SALT : salt;

        if (StringUtils.isBlank(src)) {
            // Blank src yields the salt twice; with no salt given, the result is DEFAULT_SALT
            // followed by DEFAULT_SALT.
            return salt + salt;
        }

        // 计算插入的位置.
        final int n = src.length() > 6 ? ((src.length() / 2) - 2) : 1;

        // The tail starts at n - 1, so the character at n - 1 appears on both sides of the salt:
        // "abcdefghij" with salt "S" gives "abc" + "S" + "cdefghij", and "a" gives "a" + "S" +
        // "a".
        return src.substring(0, n) + salt + src.substring(n - 1);
    }

    /**
     * 生成新的密钥并以base64形式写入密钥文件.
     * 
     * @param args
     *            第一个参数为密钥文件名, 未指定时使用{@code armory-sec.key}.
     * @throws GeneralSecurityException
     *             如果检查密钥时遇到问题.
     * @throws IOException
     *             如果写入密钥文件时遇到问题.
     */
    public static void main(String[] args) throws GeneralSecurityException, IOException
    {

        final SecureRandom random = new SecureRandom();
        byte[] bytes;
        // Draws again until the first 8 bytes, the only ones DESKeySpec reads, are not a weak DES
        // key.
        do {
            bytes = new byte[128];
            random.nextBytes(bytes);
        } while (DESKeySpec.isWeak(bytes, 0));

        // Uses the standard Base64 alphabet, not the URL-safe one, to match Base64.getDecoder in
        // loadKey.
        final String base64 = Base64.getEncoder().encodeToString(bytes);

        String keyfile;
        if (args.length < 1) {
            keyfile = "armory-sec.key";
        } else {
            keyfile = args[0];
        }

        final File f = new File(keyfile);
        // Overwrites any existing file, since append is false; a relative name resolves against
        // the working directory.
        FileUtils.writeStringToFile(f, base64, StandardCharsets.UTF_8.name(), false);
    }

    /**
     * 唯一key的持有者.
     */
    private static class UniqueKeyHolder
    {

        /**
         * loadKey runs when this holder class is first initialized, which is the first encrypt or
         * decrypt call, and its result is kept for the life of the class, including a null result.
         */
        static final SecretKey INSTANCE = loadKey();
    }
}
