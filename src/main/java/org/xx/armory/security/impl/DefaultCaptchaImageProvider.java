package org.xx.armory.security.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.CaptchaImageProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.web.TempFileObject;

/**
 * {@code CaptchaImageProvider} implemented with dependency on JDK.
 * <p>
 * {@link #drawImage} and {@link #randomCode} can be accessed statically.
 */
public final class DefaultCaptchaImageProvider implements CaptchaImageProvider {

    private Log logger = LogFactory.getLog(DefaultCaptchaImageProvider.class);

    /**
     * Default length of CAPTCHA code to draw.
     */
    private static final int DEFAULT_CODE_LENGTH = 4;

    /**
     * Default width of CAPTCHA image to draw.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 60;

    /**
     * Default height of CAPTCHA image to draw.
     */
    private static final int DEFAULT_IMAGE_HEIGHT = 24;

    /**
     * A default transform which is an identical transform.
     */
    private static final AffineTransform IDENTITY_TRANS = new AffineTransform();

    /**
     * Font render context of primary font.
     */
    private static final FontRenderContext PRIMARY_CONTEXT =
      new FontRenderContext(IDENTITY_TRANS, true, false);

    /**
     * The primary font used to draw CAPTCHA text.
     */
    private static final Font PRIMARY_FONT = new Font(Font.SERIF, Font.BOLD, 48);

    /**
     * Available characters set for CAPTCHA.
     */
    private static final char[] CODE_SET = {
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'M',
      'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
      '2', '3', '4', '5', '6', '7', '8', '9'
    };

    @Override
    public final TempFileObject execute(final ServiceContext ctx) {

        // 生成验证码码字
        final String captchaCode = randomCode(DEFAULT_CODE_LENGTH);

        // The code goes into the token before the image is drawn. It stays stored even when
        // drawing fails and NONE is returned.
        ctx.getToken().put(CAPTCHA_KEY, captchaCode);

        try {
            return new TempFileObject("captcha-image.png",
              drawImage(captchaCode, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT));
        } catch (IOException e) {
            logger.error("Cannot draw captcha image", e);
            // A drawing failure is logged and reported as NONE rather than thrown to the caller.
            return TempFileObject.NONE;
        }
    }

    /**
     * Get a random string as CAPTCHA.
     * <p>
     * For human-readability, some characters may never appear in result.
     *
     * @param codeLength Length of the code.
     *
     * @return String of code, with length as the argument.
     */
    public static String randomCode(final int codeLength) {

        Validators.greaterThan(codeLength, "codeLength", 0);

        final StringBuilder sb = new StringBuilder();
        // SecureRandom makes each code independent of earlier ones. Each character is picked
        // uniformly from the 32 entries of CODE_SET, which leave out O, L, 0 and 1. Length 4 gives
        // 32^4 = 1,048,576 possible codes.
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
     * The CAPTCHA image generated can be non-symmetric. An optional image size can be specified to
     * draw a larger picture.
     *
     * @param captchaCode CAPTCHA code string.
     * @param width       To specify image width, {@code > 10} needed.
     * @param height      To specify image height, {@code > 10} needed.
     *
     * @return PNG image as a byte-array.
     *
     * @throws IOException If any I/O error occurs.
     */
    public static byte[] drawImage(final String captchaCode, final int width, final int height)
      throws IOException {

        Validators.notBlank(captchaCode, "captchaCode");
        Validators.greaterThan(width, "width", 10);
        Validators.greaterThan(height, "height", 10);

        // This plain Random only picks the line position. The code itself comes from randomCode.
        final Random rnd = new Random();

        // 干扰线起点的纵向比例
        final double lineY1 = 0.3 + rnd.nextDouble() * 0.4;

        // 获取验证码本身的边界矩形
        final Rectangle2D textBounds = PRIMARY_FONT.getStringBounds(captchaCode, PRIMARY_CONTEXT);

        // 创建验证码本身的图像
        final BufferedImage imageCode = new BufferedImage((int) textBounds.getWidth(), (int) textBounds.getHeight(),
          BufferedImage.TYPE_INT_RGB);

        // 创建验证码图像作图
        Graphics2D codeGraphics = imageCode.createGraphics();

        codeGraphics.setColor(Color.WHITE);
        // The code image is sized to the text bounds of the 48-point font. xform later scales it
        // down to the requested size.
        codeGraphics.fillRect(0, 0, (int) textBounds.getWidth(), (int) textBounds.getHeight());

        codeGraphics.setColor(Color.BLUE);
        codeGraphics.setFont(PRIMARY_FONT);
        codeGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // 文字上沿对齐图像顶部
        final double baseY = -textBounds.getY();

        // The bounds' y is negative, measured up from the baseline. Drawing at -y places the top
        // of the text bounds at row 0.
        codeGraphics.drawString(captchaCode, 0, (int) baseY);

        // 加干扰线
        final int lineEndX = (int) textBounds.getWidth();
        // lineY1 lies in [0.3, 0.7). The line starts at that fraction of the height and ends at
        // the mirrored fraction, so it always crosses the middle. For example, lineY1 = 0.4 on
        // text 50 high runs from y = 20 to about y = 30.
        final int lineStartY = (int) (textBounds.getHeight() * lineY1);
        final int lineEndY = (int) (textBounds.getHeight() * (1 - lineY1));

        codeGraphics.drawLine(0, lineStartY, lineEndX, lineEndY);
        // The two extra lines, one pixel above and one below, make the stroke three pixels thick.
        codeGraphics.drawLine(0, lineStartY - 1, lineEndX, lineEndY - 1);
        codeGraphics.drawLine(0, lineStartY + 1, lineEndX, lineEndY + 1);

        // Disposing releases the drawing context only. imageCode keeps its pixels for the copy
        // below.
        codeGraphics.dispose();

        // 创建目标大小的图像
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics = image.createGraphics();

        // 用透明背景
        graphics.setColor(new Color(255, 255, 255, 0));
        // The target is ARGB, so whatever the sheared code image does not cover stays transparent
        // in the PNG.
        graphics.fillRect(0, 0, width, height);

        // 验证码图像作图
        graphics.drawRenderedImage(imageCode,
          xform(textBounds.getWidth(), textBounds.getHeight(), width, height));
        graphics.dispose();

        // 保存到字节数组
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            ImageIO.write(image, "PNG", output);

            return output.toByteArray();
        }
    }

    /**
     * A transform-generator to got a transform for resize and shear at the same time.
     * <p>
     * The transform produced will make the original image with specified size resized and sheared,
     * non-symmetrically in horizontal direction.
     * <p>
     * Easily imaging: the original image, when transformed, had its left-bottom corner and right-bottom corner close to each
     * other, or its left-top corner and right-top corner close to each other.
     *
     * @param srcWidth  Original width.
     * @param srcHeight Original height.
     * @param dstWidth  Resized width.
     * @param dstHeight Resized height.
     *
     * @return The transform to resize and shear image.
     */
    private static AffineTransform xform(final double srcWidth, final double srcHeight,
      final double dstWidth, final double dstHeight) {

        final double SHEARING_K = 0.1;

        final Random rnd = new Random();
        // The sign of the shear is chosen at random, so the slant differs from image to image.
        final boolean shift = (rnd.nextInt() & 1) == 0;

        // Example with a 60x24 target: shearingX = 0.1 * 60 / 24 = 0.25. The image is scaled to 54
        // px wide, and the shear moves one edge by 0.25 * 24 = 6 px, so the result spans exactly
        // 0..60. With a negative shear, the translation of 6 keeps it inside.
        final double shearingX = SHEARING_K * dstWidth / dstHeight;

        // 返回变换, 并且变换后在X方向不对称, 使得左下角与右下角接近或左上角和右上角接近
        return new AffineTransform(
          (1 - SHEARING_K) * dstWidth / srcWidth, 0, // 横向缩放, 留出剪切所需的宽度
          (shift ? shearingX : -shearingX) * dstHeight / srcHeight, dstHeight / srcHeight,
          shift ? 0 : (SHEARING_K * dstWidth), 0); // 随机选择剪切方向, 反向剪切时右移
    }

}
