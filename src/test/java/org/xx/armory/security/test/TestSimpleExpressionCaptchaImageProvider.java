/*
 * Tests the static helpers of SimpleExpressionCaptchaImageProvider: randomCode, whose text is an
 * addition and whose number is its answer, and drawImage, which renders such text to image bytes
 * that ImageIO can read back. The drawing test also checks that nothing beyond a few pixels is
 * painted along the left and right edges, and saves both images as test1.png and test2.png in the
 * working directory.
 */
package org.xx.armory.security.test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.Test;
import org.xx.armory.security.impl.SimpleExpressionCaptchaImageProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Unit-test for {@link SimpleExpressionCaptchaImageProvider}.
 */
public final class TestSimpleExpressionCaptchaImageProvider {

    /**
     * The answer must be the sum in the text. The printed pairs are for inspection by eye.
     */
    @Test
    public void testRandomCode() {
        final ImmutablePair<String, Integer> code1 = SimpleExpressionCaptchaImageProvider
                .randomCode();
        System.out.println("CODE1 = " + code1);
        // Splitting on + and = turns "25+74=" into 25 and 74, because String.split drops the
        // trailing empty string, so the answer must then be 99.
        final String[] terms = code1.getLeft().split("[+=]");
        assertEquals(Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]), code1.getRight().intValue());

        // Further codes are only printed, not checked.
        final ImmutablePair<String, Integer> code2 = SimpleExpressionCaptchaImageProvider
                .randomCode();
        System.out.println("CODE2 = " + code2);

        final ImmutablePair<String, Integer> code3 = SimpleExpressionCaptchaImageProvider
                .randomCode();
        System.out.println("CODE3 = " + code3);
    }

    @Test
    public void testDrawImage() throws IOException {
        final byte[] image1 = SimpleExpressionCaptchaImageProvider
                .drawImage("25+74=", 160, 40);
        assertNotNull(image1);
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(image1)).getWidth());
        // The sheared text stays inside the image: the first and last columns hold no more than a
        // corner pixel each, so nothing runs past the edge.
        final BufferedImage read1 = ImageIO.read(new ByteArrayInputStream(image1));
        int edgePixels = 0;
        for (int y = 0; y < read1.getHeight(); y++) {
            // getRGB packs alpha into the top byte, so >>> 24 leaves just the alpha, and a pixel
            // counts as painted when that value is nonzero; column 159 is the last of the 160.
            edgePixels += ((read1.getRGB(0, y) >>> 24) != 0 ? 1 : 0) + ((read1.getRGB(159, y) >>> 24) != 0 ? 1 : 0);
        }
        assertTrue("edge pixels: " + edgePixels, edgePixels <= 4);
        // Writes the bytes to test1.png in the working directory, replacing any earlier file
        // because append is false.
        FileUtils.writeByteArrayToFile(new File("test1.png"), image1, false);

        final byte[] image2 = SimpleExpressionCaptchaImageProvider
                .drawImage("89+11=", 200, 200);
        // The 200 by 200 image is only checked for being non-null.
        assertNotNull(image2);
        FileUtils.writeByteArrayToFile(new File("test2.png"), image2, false);
    }

}
