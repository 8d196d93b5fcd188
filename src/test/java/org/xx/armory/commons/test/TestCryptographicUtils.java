/*
 * Exercises CryptographicUtils end to end: stream encryption and its round trip, Base64 text round
 * trip, key-file generation through main, the disturb string mixer, and the hash overloads for
 * bytes, int, long and String. Each test builds its own input and shares no state with the others;
 * only initOnce runs first, to set up logging. Hash results are compared as hex strings, so the
 * checks compare content and not array identity.
 */
package org.xx.armory.commons.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.CryptographicUtils;

/**
 * 测试 {@link org.xx.armory.commons.CryptographicUtils} .
 */
public class TestCryptographicUtils {

  /**
   * 初始化一次.
   */
  @BeforeClass
  public static void initOnce () {

    // Sets up log4j's basic console configuration once for the class, so log output from the code
    // under test has an appender.
    BasicConfigurator.configure();
  }

  /**
   * 测试加密.
   *
   * @throws IOException 不应该发生
   */
  @Test
  public void testEncrypt () throws IOException {

    ByteArrayInputStream bais1 = new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5});
    ByteArrayOutputStream baos1 = new ByteArrayOutputStream();

    // No key is passed; encrypt reads all five bytes from the input stream and writes the result
    // into baos1.
    CryptographicUtils.encrypt(bais1, baos1);

    Assert.assertNotNull(baos1.toByteArray());
    // Only checks that some output was written; the exact encrypted bytes are not asserted.
    Assert.assertTrue(baos1.toByteArray().length > 0);
  }

  /**
   * 测试解密.
   *
   * @throws IOException 不应该发生
   */
  @Test
  public void testEncryptAndDecrypt () throws IOException {

    ByteArrayInputStream bais1 = new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5});
    ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

    CryptographicUtils.encrypt(bais1, baos1);
    // The encrypted bytes are read back through a fresh stream, so decrypt sees exactly what
    // encrypt wrote; the test passes only if decrypt restores the five original bytes with no key
    // passed to either call.
    CryptographicUtils.decrypt(new ByteArrayInputStream(baos1.toByteArray()), baos2);

    Assert.assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, baos2.toByteArray());
  }

  /**
   * 测试加密和解密 Base64 字符串.
   *
   * @throws IOException 不应该发生
   */
  @Test
  public void testEncryptAndDecryptWithBase64 () throws IOException {

    String s1 = "This is a test str***==";
    // The round trip must return the exact text, including the '*' characters and the trailing
    // "==" in the input.
    String es2 = CryptographicUtils.encryptWithBase64(s1);
    String ds2 = CryptographicUtils.decryptWithBase64(es2);

    Assert.assertEquals("This is a test str***==", ds2);
  }

  /**
   * 测试生成密钥文件.
   *
   * @throws GeneralSecurityException 不应该发生
   * @throws IOException 不应该发生
   */
  @Test
  public void testMainWritesKeyFile () throws GeneralSecurityException, IOException {

    // createTempFile makes an empty file first; main is given this existing path to write the key
    // into.
    File keyFile = File.createTempFile("armory-sec", ".key");
    try {
      CryptographicUtils.main(new String[]{keyFile.getPath()});

      // The file holds 128 random bytes in Base64.
      Assert.assertEquals(128, Base64.getDecoder().decode(FileUtils.readFileToString(keyFile, StandardCharsets.UTF_8)).length);
    } finally {
      // Runs in finally so the temporary key file is removed even when main or the assertion
      // fails.
      keyFile.delete();
    }
  }

  /**
   * 测试混淆.
   */
  @Test
  public void testDisturb () {

    // Null and empty input give the same result: with no text to mix, the key appears twice.
    Assert.assertEquals("abcabc", CryptographicUtils.disturb("", "abc"));
    Assert.assertEquals("abcabc", CryptographicUtils.disturb(null, "abc"));
    // A null or empty key gives the same fixed string in place of the key, so both expected values
    // are that string repeated.
    Assert.assertEquals("&*9^a%d$_2#&*9^a%d$_2#", CryptographicUtils.disturb(null, null));
    Assert.assertEquals("&*9^a%d$_2#&*9^a%d$_2#", CryptographicUtils.disturb(null, ""));
    // These three expected values pin where the key lands inside the text and which characters of
    // the text are kept, for input lengths 8, 4 and 1; any change to the mixing order breaks them.
    Assert.assertEquals("paabcassW@rd", CryptographicUtils.disturb("passW@rd", "abc"));
    Assert.assertEquals("pabcpass", CryptographicUtils.disturb("pass", "abc"));
    Assert.assertEquals("pabcp", CryptographicUtils.disturb("p", "abc"));
  }

  /**
   * 测试 Hash 字节数组.
   */
  @Test
  public void testHash () {

    // A null byte array still yields a non-null result rather than an exception.
    Assert.assertNotNull(CryptographicUtils.hash((byte[]) null));
    // Each hash overload tested here returns 20 bytes, whatever the input length.
    Assert.assertEquals(20, CryptographicUtils.hash(new byte[]{0x33, 0x44, 0x55}).length);
    // Arrays are turned into hex text first, since assertEquals on two byte arrays would compare
    // references, not content.
    Assert.
      assertEquals(Converter.formatHexString(CryptographicUtils.hash(new byte[]{0x33, 0x44, 0x55})),
                   Converter.formatHexString(CryptographicUtils.hash(new byte[]{0x33, 0x44, 0x55})));
    Assert
      .
      assertNotEquals(Converter.formatHexString(CryptographicUtils.hash(new byte[]{0x33, 0x44, 0x55})),
                      Converter.formatHexString(CryptographicUtils.hash(new byte[]{0x44, 0x22, 0x55})));
  }

  /**
   * 测试 Hash 整型.
   */
  @Test
  public void testHashInteger () {

    // Zero is hashed too and still gives a full 20-byte digest; equal ints give equal digests, and
    // 25 and 35 differ.
    Assert.assertEquals(20, CryptographicUtils.hash(0).length);
    Assert.assertEquals(20, CryptographicUtils.hash(25).length);
    Assert.assertEquals(Converter.formatHexString(CryptographicUtils.hash(25)),
                        Converter.formatHexString(CryptographicUtils.hash(25)));
    Assert.assertNotEquals(Converter.formatHexString(CryptographicUtils.hash(25)),
                           Converter.formatHexString(CryptographicUtils.hash(35)));
  }

  /**
   * 测试 Hash 长整型.
   */
  @Test
  public void testHashLong () {

    // The long overload behaves like the int one: 0L gives 20 bytes, and 13425L and 13435L, ten
    // apart, give different digests.
    Assert.assertEquals(20, CryptographicUtils.hash(0L).length);
    Assert.assertEquals(20, CryptographicUtils.hash(13425L).length);
    Assert.assertEquals(Converter.formatHexString(CryptographicUtils.hash(13425L)),
                        Converter.formatHexString(CryptographicUtils.hash(13425L)));
    Assert.assertNotEquals(Converter.formatHexString(CryptographicUtils.hash(13425L)),
                           Converter.formatHexString(CryptographicUtils.hash(13435L)));
  }

  /**
   * 测试 Hash 字符串.
   */
  @Test
  public void testHashString () {

    // A null string is accepted and hashes to a non-null array.
    Assert.assertNotNull(CryptographicUtils.hash((String) null));
    Assert.assertEquals(20, CryptographicUtils.hash("abcdef").length);
    Assert.assertEquals(Converter.formatHexString(CryptographicUtils.hash("abdef")),
                        Converter.formatHexString(CryptographicUtils.hash("abdef")));
    Assert.assertNotEquals(Converter.formatHexString(CryptographicUtils.hash("abcde")),
                           Converter.formatHexString(CryptographicUtils.hash("abdef")));
  }
}
