package ZalteTra.colorcorrector;

/**
 * Running mean of RGB pixels
 */
public class RGBmean {
    private final double[] sum = {0, 0, 0};
    private int n = 0;

    /**
     * @param rgb packed RGB value of a pixel
     */
    public void add(int rgb) {
        sum[0] += (rgb >> 16) & 0xFF;
        sum[1] += (rgb >> 8) & 0xFF;
        sum[2] += rgb & 0xFF;
        ++n;
    }

    /**
     * @return mean {r, g, b} of the added pixels
     */
    public double[] getMean() {
        return new double[] {sum[0] / n, sum[1] / n, sum[2] / n};
    }
}
