package org.xx.armory.security.impl;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.security.CaptchaImageProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * {@code CaptchaImageProvider} that draws a simple addition, such as "25+74=".
 * <p>
 * The answer, not the text, is kept in the token. {@link #drawImage} and {@link #randomCode} can
 * be accessed statically.
 */
public final class SimpleExpressionCaptchaImageProvider implements CaptchaImageProvider {

    private Log logger = LogFactory.getLog(SimpleExpressionCaptchaImageProvider.class);

    /**
     * Default width of CAPTCHA image to draw.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 120;

    /**
     * Default height of CAPTCHA image to draw.
     */
    private static final int DEFAULT_IMAGE_HEIGHT = 32;

    @Override
    public final TempFileObject execute(final ServiceContext ctx) {

        final ImmutablePair<String, Integer> code = randomCode();

        ctx.getToken().put(CAPTCHA_KEY, String.valueOf(code.getRight()));

        try {
            return new TempFileObject("captcha-image.png",
              drawImage(code.getLeft(), DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT));
        } catch (IOException e) {
            logger.error("Cannot draw captcha image", e);
            return TempFileObject.NONE;
        }
    }

    /**
     * Get a random addition of two numbers from 10 to 99.
     *
     * @return The text of the expression, ending with "=", and its answer, such as ("25+74=", 99).
     */
    public static ImmutablePair<String, Integer> randomCode() {

        final Random rnd = new SecureRandom();
        final int a = 10 + rnd.nextInt(90);
        final int b = 10 + rnd.nextInt(90);

        return ImmutablePair.of(a + "+" + b + "=", a + b);
    }

    /**
     * Returns a CAPTCHA image of the expression, drawn as {@link DefaultCaptchaImageProvider#drawImage} does.
     *
     * @param text   The expression.
     * @param width  To specify image width, {@code > 10} needed.
     * @param height To specify image height, {@code > 10} needed.
     *
     * @return PNG image as a byte-array.
     *
     * @throws IOException If any I/O error occurs.
     */
    public static byte[] drawImage(final String text, final int width, final int height)
      throws IOException {

        return DefaultCaptchaImageProvider.drawImage(text, width, height);
    }

}
