package com.daldavia.general.desktop.image;

import java.awt.image.BufferedImage;

/**
 * Image helpers for frame building. A colour accumulator is a double[4] holding A, R, G, B.
 */
public class ImageFunctions
{
    protected static ImageFunctions INSTANCE = new ImageFunctions();

    public static ImageFunctions instance() {
        return INSTANCE;
    }

    /**
     * An opaque black image, so pixels that are never set (or set to zero) show black.
     */
    public BufferedImage createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public void addARGB(double[] acc4, int argb, double weight) {
        for (int ii = 0; ii < 4; ii++)
            acc4[ii] += weight * ((argb >>> (24 - 8 * ii)) & 0xFF);
    }

    public int getARGB(double[] acc4) {
        int result = 0;
        for (int ii = 0; ii < 4; ii++)
            result = (result << 8) | (int) Math.max(0, Math.min(255, Math.round(acc4[ii])));

        return result;
    }

    public void multiplyByScalar(double[] acc4, double factor) {
        for (int ii = 0; ii < 4; ii++)
            acc4[ii] *= factor;
    }
}
