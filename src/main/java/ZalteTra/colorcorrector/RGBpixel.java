package ZalteTra.colorcorrector;

/**
 * Pixel with the r, g, b values
 */
public class RGBpixel {
    private final double[] pix;

    public RGBpixel(double r, double g, double b) {
        this.pix = new double[] {r, g, b};
    }

    /**
     * Converts a L*B*R* pixel as {@link ZalteTra.util.LBR#getRGBarray()} does.
     */
    public RGBpixel(LBRpixel lbr) {
        double r = lbr.getR() * lbr.getL();
        double b = lbr.getB() * lbr.getL();
        this.pix = new double[] {r, lbr.getL() - r - b, b};
    }

    /**
     * @return {r, g, b}
     */
    public double[] getPix() {
        return pix;
    }
}
