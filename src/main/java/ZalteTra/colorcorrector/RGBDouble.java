package ZalteTra.colorcorrector;

import java.util.stream.IntStream;

/**
 * Holder class for an image in form of a 2D double array [channel][pixel index]
 */
public class RGBDouble {
    private double[][] image = new double[3][];

    public RGBDouble(double[][] image) {
        // The array is stored as given, so getPixels and getChannel hand out the same arrays the
        // caller passed in.
        this.image = image;
    }

    /**
     * Reads index i from exactly three channels.
     */
    public double[] getPixel(int i) {
        return IntStream.range(0, 3).mapToDouble(ch -> image[ch][i]).toArray();
    }

    public double[][] getPixels() {
        return image;
    }

    public double[] getChannel(int ch) {
        return image[ch];
    }
}
