/*
 * Draws one random cubic Bezier curve onto a kaptcha image in place, as the noise producer that
 * KaptchaImageProvider's default config names. makeNoise places the four curve points horizontally
 * by the factors and vertically at random, flattens the curve into straight segments, and strokes
 * each in the configured noise color with a 2-pixel line.
 */
package org.xx.armory.security.impl;

import com.google.code.kaptcha.NoiseProducer;
import com.google.code.kaptcha.util.Configurable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Make simple bezier curve interferes on the image.
 * <p>
 * The image was modified in place. The color of line comes from the configured noise color.
 */
public class SimpleNoise extends Configurable implements NoiseProducer {

    @Override
    public void makeNoise(final BufferedImage image,
      final float factorOne, final float factorTwo, final float factorThree, final float factorFour) {

        Color color = this.getConfig().getNoiseColor();

        int width = image.getWidth();
        int height = image.getHeight();
        Random rand = new Random();
        // Each factor is a fraction of the width, so with width 108 and factorOne 0.1, x0 is 10;
        // each y is random in [0, height).
        int x0 = (int) (width * factorOne);
        int y0 = (int) (height * rand.nextFloat());
        int xc1 = (int) (width * factorTwo);
        int yc1 = (int) (height * rand.nextFloat());
        int xc2 = (int) (width * factorThree);
        int yc2 = (int) (height * rand.nextFloat());
        int x1 = (int) (width * factorFour);
        int y1 = (int) (height * rand.nextFloat());

        // 生成贝塞尔曲线
        CubicCurve2D curve = new CubicCurve2D.Float(x0, y0,
          xc1, yc1,
          xc2, yc2,
          x1, y1);
        // A flattening iterator with flatness 2.0 yields only MOVETO and LINETO segments that stay
        // within 2 pixels of the curve, so the switch needs no other cases.
        PathIterator pi = curve.getPathIterator(null, 2.0D);

        int px1 = (int) curve.getX1();
        int py1 = (int) curve.getY1();
        Graphics2D graphics = (Graphics2D) image.getGraphics();

        try {
            graphics.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON));

            graphics.setColor(color);
            graphics.setStroke(new BasicStroke(2.0F));

            while (!pi.isDone()) {
                // currentSegment writes up to six coordinates, so the array needs that size.
                float[] coords = new float[6];

                switch (pi.currentSegment(coords)) {
                    case PathIterator.SEG_MOVETO:
                        px1 = (int) coords[0];
                        py1 = (int) coords[1];
                        break;
                    case PathIterator.SEG_LINETO:
                        int px2 = (int) coords[0];
                        int py2 = (int) coords[1];

                        graphics.drawLine(px1, py1, px2, py2);
                        px1 = px2;
                        py1 = py2;
                        break;
                }

                pi.next();
            }
        } finally {
            // Releases the context from getGraphics even if drawing throws.
            graphics.dispose();
        }
    }

}
