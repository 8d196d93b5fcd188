package org.xx.armory.security.impl;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;
import com.google.code.kaptcha.util.Configurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.CaptchaImageProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * A {@code CaptchaImageProvider} implemented with help of "kaptcha" library.
 * <p>
 * The captcha images are will be a little bit short and wide.
 */
public final class KaptchaImageProvider implements CaptchaImageProvider {

    private Log logger = LogFactory.getLog(KaptchaImageProvider.class);

    /**
     * Default length of CAPTCHA code to draw.
     */
    private static final int DEFAULT_CODE_LENGTH = 6;

    /**
     * Default width of CAPTCHA image to draw.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 108;

    /**
     * Default height of CAPTCHA image to draw.
     */
    private static final int DEFAULT_IMAGE_HEIGHT = 32;

    /**
     * Available characters set for CAPTCHA.
     */
    private static final char[] CODE_SET = {
      'a', 'c', 'd', 'f', 'g', 'h', 'k', 'p',
      'x', 'y',
      '2', '3', '5', '6', '7', '8'
    };

    /**
     * Singleton initialization-on-demand pattern.
     */
    private static class ConfigHolder {

        /**
         * Built once, when ConfigHolder is first used. The object only ever serves as defaults for
         * per-call Properties.
         */
        static final Properties INSTANCE = createDefaultConfig();

    }

    private static Properties createDefaultConfig() {

        final Properties props = new Properties();
        props.setProperty("kaptcha.border", "no");
        props.setProperty("kaptcha.textproducer.font.names", "Arial");
        props.setProperty("kaptcha.textproducer.font.size", "24");
        props.setProperty("kaptcha.textproducer.char.space", "1");
        props.setProperty("kaptcha.obscurificator.impl", SimpleGimpy.class.getName());
        // Unlike the line above, this is a literal class name. Renaming or moving SimpleNoise is
        // not caught at compile time.
        props.setProperty("kaptcha.noise.impl", "org.xx.armory.security.impl.SimpleNoise");

        return props;
    }

    /**
     * The code goes into the token before drawing. If drawing fails, the failure is logged, NONE
     * is returned, and the stored code remains.
     */
    @Override
    public final TempFileObject execute(final ServiceContext ctx) {

        // 生成验证码码字
        final String captchaCode = randomCode(DEFAULT_CODE_LENGTH);

        // 将验证码放入Token
        ctx.getToken().put(CAPTCHA_KEY, captchaCode);

        try {
            return new TempFileObject("captcha-image.png",
              drawImage(captchaCode, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT));
        } catch (IOException e) {
            logger.error("Cannot draw captcha image", e);
            return TempFileObject.NONE;
        }
    }

    /**
     * Get a random string as CAPTCHA.
     *
     * @param codeLength Length of the code.
     *
     * @return String of code, with length as the argument.
     */
    public static String randomCode(final int codeLength) {

        Validators.greaterThan(codeLength, "codeLength", 0);

        final StringBuilder sb = new StringBuilder();
        // SecureRandom makes each code independent of earlier ones. CODE_SET has 16 characters, so
        // length 6 gives 16^6 = 16,777,216 possible codes.
        final Random rnd = new SecureRandom();

        for (int i = 0; i < codeLength; i++) {
            sb.append(CODE_SET[rnd.nextInt(CODE_SET.length)]);
        }

        return sb.toString();
    }

    /**
     * Returns a random CAPTCHA image.
     * <p>
     * To make the image, PNG(Portable Network Graphic) format is used. So the returning byte-array is in PNG format.
     * The returning byte-array can be directly written to output stream to send it to client.
     * <p>
     * The image size can be specified via two arguments.
     *
     * @param captchaCode CAPTCHA code string.
     * @param width       To specify image width, {@code > 10} needed.
     * @param height      To specify image height, {@code > 10} needed.
     *
     * @return PNG image as a byte-array.
     *
     * @throws IOException If any I/O error occurs.
     */
    public static byte[] drawImage(final String captchaCode,
      final int width, final int height) throws IOException {

        Validators.notBlank(captchaCode, "captchaCode");
        Validators.greaterThan(width, "width", 10);
        Validators.greaterThan(height, "height", 10);

        // 创建Kaptcha生成器
        final Producer producer = new DefaultKaptcha();
        // The shared settings act as defaults. Width and height are set on this per-call object,
        // so ConfigHolder.INSTANCE is never written and concurrent calls do not interfere.
        final Properties props = new Properties(ConfigHolder.INSTANCE);

        props.setProperty("kaptcha.image.width", String.valueOf(width));
        props.setProperty("kaptcha.image.height", String.valueOf(height));

        ((Configurable) producer).setConfig(new Config(props));

        // 输出到字节数组
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // 写入PNG图像
            ImageIO.write(producer.createImage(captchaCode), "PNG", output);

            return output.toByteArray();
        }
    }

}
