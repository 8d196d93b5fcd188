package org.xx.armory.security.impl;

import com.google.code.kaptcha.GimpyEngine;
import com.google.code.kaptcha.util.Configurable;
import com.jhlabs.image.RippleFilter;
import com.jhlabs.image.TransformFilter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Make the text wave slightly and add one noise curve.
 * <p>
 * The noise is drawn by the configured noise producer, for example {@link SimpleNoise}.
 */
public class SimpleGimpy extends Configurable implements GimpyEngine {

    @Override
    public BufferedImage getDistortedImage(final BufferedImage baseImage) {

        final RippleFilter ripple = new RippleFilter();
        ripple.setWaveType(RippleFilter.SINE);
        ripple.setXAmplitude(2.0F);
        ripple.setYAmplitude(1.5F);
        ripple.setXWavelength(12.0F);
        ripple.setYWavelength(6.0F);
        ripple.setEdgeAction(TransformFilter.NEAREST_NEIGHBOUR);

        // The filter widens its output by the amplitudes; the result is drawn back at the base size.
        final BufferedImage image = new BufferedImage(baseImage.getWidth(), baseImage.getHeight(),
          BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.drawImage(ripple.filter(baseImage, null), 0, 0, null);
        graphics.dispose();

        this.getConfig().getNoiseImpl().makeNoise(image, 0.1F, 0.3F, 0.6F, 0.9F);

        return image;
    }

}
