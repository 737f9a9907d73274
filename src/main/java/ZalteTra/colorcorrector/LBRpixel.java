package ZalteTra.colorcorrector;

/**
 * Pixel in L*B*R* form: luminance L = r + g + b, blue ratio B = b / L, red ratio R = r / L
 */
public class LBRpixel {
    private final double l;
    private final double b;
    private final double r;

    public LBRpixel(double l, double b, double r) {
        this.l = l;
        this.b = b;
        this.r = r;
    }

    /**
     * @param lbr {L, B, R}
     */
    public LBRpixel(double[] lbr) {
        this(lbr[0], lbr[1], lbr[2]);
    }

    public double getL() {
        return l;
    }

    public double getB() {
        return b;
    }

    public double getR() {
        return r;
    }
}
