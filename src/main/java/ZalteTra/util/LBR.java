package ZalteTra.util;

import ZalteTra.colorcorrector.BlueChannel;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * The LBR class represents an ImageJ RGB image as an L*B*R* image
 *
 */
public class LBR {

    /**
     * One three-slice stack (L, Br, Rr) per source slice.
     */
    private ImageStack[] lbr;
    private int w;
    private int h;
    private int size;
    private int sliceIdx = 0;
    private final int nSlices;
    private boolean normalize;

    /**
     * convertor allocates fresh arrays on every call, so each stack keeps its own data after the
     * next slice is converted.
     */
    private float[] L;
    private float[] Rr;
    private float[] Br;

    /**
     * Constructor for initializing the LBR property from a source image
     *
     * @param img        image to get LBR property
     * @param inventBlue invent a blue channel if required
     */
    public LBR(ImagePlus img, boolean inventBlue) {
        this(img, inventBlue, false);
    }

    /**
     * Constructor for generating the LBR property of a source image
     *
     * @param img        image to get LBR property from
     * @param inventBlue invent a blue channel if required
     * @param normalize  divide the luminance image channel by 255
     */
    public LBR(ImagePlus img, boolean inventBlue, boolean normalize) {
        this.normalize = normalize;
        this.w = img.getWidth();
        this.h = img.getHeight();
        this.size = w * h;
        this.nSlices = img.getImageStackSize();
        this.lbr = new ImageStack[nSlices];
        for (int slice = 0; slice < nSlices; slice++) {
            // ImagePlus slices are numbered from 1. This switches the processor returned below
            // without redrawing the image.
            img.setSliceWithoutUpdate(slice + 1);
            ColorProcessor ip = (ColorProcessor) img.getProcessor();
            lbr[slice] = new ImageStack(w, h);
            convertor(ip, inventBlue);
            lbr[slice].addSlice("L", L);
            lbr[slice].addSlice("Br", Br);
            lbr[slice].addSlice("Rr", Rr);
        }
    }

    /**
     * Constructor for generating the LBR property of a source image
     *
     * @param ip         image processor to get LBR property from
     * @param inventBlue invent a blue channel if missing
     * @param normalize  divide the luminance image channel by 255
     */
    public LBR(ImageProcessor ip, boolean inventBlue, boolean normalize) {
        this.lbr = new ImageStack[1];
        this.normalize = normalize;
        this.nSlices = 0;
        this.w = ip.getWidth();
        this.h = ip.getHeight();
        this.size = w * h;
        this.lbr[0] = new ImageStack(w, h);
        convertor((ColorProcessor) ip, inventBlue);
        lbr[0].addSlice("L", L);
        lbr[0].addSlice("Br", Br);
        lbr[0].addSlice("Rr", Rr);
    }

    /**
     * Generate a LBR slice from a given ColorProcessor
     *
     * @param ip         ColorProcessor image
     * @param inventBlue invent a blue channel if missing
     */
    private void convertor(ColorProcessor ip, boolean inventBlue) {

        // L is the channel sum (0 to 765), or that divided by 255 (0 to 3) when normalize is set.
        // Br and Rr are the blue and red shares of L, and both are 0 for black. When BlueChannel
        // reports blue missing, green takes the blue share and is counted twice in L.
        boolean takeGreen = false;
        byte[] R = new byte[size];
        byte[] G = new byte[size];
        byte[] B = new byte[size];
        this.L = new float[size];
        this.Rr = new float[size];
        this.Br = new float[size];

        if (inventBlue) {
            BlueChannel blue = new BlueChannel(ip);
            takeGreen = blue.isMissing();
            B = (byte[]) blue.getBlueProcessor().getPixels();
        }
        if (takeGreen) {
            R = ip.getChannel(1);
            G = ip.getChannel(2);

            for (int i = 0; i < size; i++) {
                double r = R[i] & 0xFF;
                double g = G[i] & 0xFF;
                // r=60, g=30 gives L=120 (about 0.47 normalized), Br 0.25, Rr 0.5.
                double l = r + 2 * g;
                double br = l > 0 ? g / l : 0; // black: no colour ratios
                double rr = l > 0 ? r / l : 0;
                L[i] = normalize ? (float) (l / 255.0) : (float) l;
                Rr[i] = (float) rr;
                Br[i] = (float) br;
            }
        } else {
            R = ip.getChannel(1);
            G = ip.getChannel(2);
            // With inventBlue, the channel from BlueChannel replaces the image's own blue.
            if (!inventBlue) {
                B = ip.getChannel(3);
            }

            for (int i = 0; i < size; i++) {
                double r = R[i] & 0xFF;
                double g = G[i] & 0xFF;
                double b = B[i] & 0xFF;
                double l = r + g + b;
                double br = l > 0 ? b / l : 0;
                double rr = l > 0 ? r / l : 0;
                L[i] = normalize ? (float) (l / 255.0) : (float) l;
                Rr[i] = (float) rr;
                Br[i] = (float) br;
            }
        }
    }

    public ImageStack getCurrentSlice() {
        return getSlice(sliceIdx);
    }

    public int getNSlices() {
        return lbr.length;
    }

    public ImageStack getSlice(int idx) {
        return lbr[idx];
    }

    public void setSliceIdx(int idx) {
        sliceIdx = idx < nSlices ? idx : nSlices;
    }

    public void setSlice(ImageStack stack) {
        lbr[sliceIdx] = stack;
    }

    /**
     * Rebuilds RGB from the current slice as r = Rr*L, b = Br*L, g = L - r - b. L=200, Rr 0.5, Br
     * 0.25 gives r=100, b=50, g=50. A normalized L is scaled back by 255 before rounding.
     */
    public ImageProcessor getRGBSlice() {
        byte[] R = new byte[size];
        byte[] G = new byte[size];
        byte[] B = new byte[size];

        // Slices 1 to 3 follow the order L, Br, Rr in which the constructors add them.
        float[] L = (float[]) lbr[sliceIdx].getPixels(1);
        float[] Br = (float[]) lbr[sliceIdx].getPixels(2);
        float[] Rr = (float[]) lbr[sliceIdx].getPixels(3);

        double scale = normalize ? 255 : 1; // L is on the 0-255 scale unless normalized
        for (int i = 0; i < size; i++) {
            double r = Rr[i] * L[i];
            double b = Br[i] * L[i];
            R[i] = (byte) (Math.round(r * scale) & 0xFF);
            B[i] = (byte) (Math.round(b * scale) & 0xFF);
            G[i] = (byte) (Math.round(((L[i]) - r - b) * scale) & 0xFF);
        }
        ColorProcessor ip = new ColorProcessor(w, h);
        ip.setRGB(R, G, B);
        return ip;
    }

    public ImagePlus getRGBimg() {
        return new ImagePlus("RGB", getRGBSlice());
    }

    /**
     * The same reconstruction without scaling or rounding. Values stay on the scale L has, so they
     * run 0 to 3 when normalized.
     */
    public double[][] getRGBarray() {
        double[][] rgb = new double[3][size];
        float[] L = (float[]) lbr[sliceIdx].getPixels(1);
        float[] Br = (float[]) lbr[sliceIdx].getPixels(2);
        float[] Rr = (float[]) lbr[sliceIdx].getPixels(3);

        for (int i = 0; i < size; i++) {
            double r = Rr[i] * L[i];
            double b = Br[i] * L[i];
            rgb[0][i] = r;
            rgb[1][i] = L[i] - r - b;
            rgb[2][i] = b;
        }
        return rgb;
    }

    /**
     * All stacks share the source image size, so the first stack stands for all of them.
     */
    public int getWidth() {
        return lbr[0].getWidth();
    }

    public int getHeight() {
        return lbr[0].getHeight();
    }

}
