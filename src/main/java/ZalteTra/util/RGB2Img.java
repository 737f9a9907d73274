package ZalteTra.util;

import ZalteTra.colorcorrector.RGBDouble;

import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Converter class for transforming a 2D double array [channel][pixel_idx] to a ImageProcessor
 */
public class RGB2Img {

    /**
     * One common factor is used for all three channels, so the overall maximum becomes 255 and
     * channel ratios are kept. A maximum of 3.0 gives scale 85, so 1.5 becomes 128 (127.5 rounds
     * up).
     */
    public static ImageProcessor getSlice(RGBDouble rgb, int w, int h) {
        int size = w * h;
        ColorProcessor cp = new ColorProcessor(w, h);

        // Only channel 0 is checked against w*h. The other channels are assumed to be the same
        // length.
        if (rgb.getPixels()[0].length != w * h) {
            throw new IllegalArgumentException("w*h must agree with rgb array length");
        }

        byte[][] pix = new byte[3][size];

        // find overall max and scaling factor
        double[] chMax = IntStream.range(0, 3).mapToDouble(ch -> StatUtils.max(rgb.getChannel(ch))).toArray();
        double max = StatUtils.max(chMax);
        double scale = 255 / max;

        double[][] pixels = rgb.getPixels();

        for (int ch = 0; ch < 3; ch++) {
            for (int i = 0; i < size; i++) {
                double val = pixels[ch][i] * scale;
                pix[ch][i] = (byte) Math.round(val);
            }
        }

        cp.setRGB(pix[0], pix[1], pix[2]);
        return cp;
    }

    /**
     * Convert the ImageStack to a ColorProcessor.
     *
     * @param stack The stack to convert.
     * @return A ColorProcessor representation of the stack.
     */
    public static ImageProcessor stack2color(ImageStack stack) {
        // Slice i+1 becomes colour channel i (0 red, 1 green, 2 blue). Values are taken to be on a
        // 0 to 1 scale. The multiply works on a duplicate, so the input stack is left unchanged.
        ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
        for (int i = 0; i < stack.getSize(); i++) {
            FloatProcessor ip = (FloatProcessor) stack.getProcessor(i + 1).duplicate();
            ip.multiply(255);
            cp.setPixels(i, ip);
        }
        return cp;
    }
}
