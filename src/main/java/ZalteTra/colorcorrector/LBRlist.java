/*
 * Turns an 8-bit RGB image into a row-major list of pixels, each holding a brightness sum L and
 * the blue and red shares of it, and can turn that list back into a three-slice float stack. The
 * ColorProcessor constructor uses L = r+g+b, with ratios b/L and r/L. When inventBlue is set and
 * the BlueChannel built from the image reports isMissing, it uses L = r+2g and puts g/L in place
 * of the blue share. The LBR constructor instead copies the three float slices of an existing
 * LBR's first slice. getLBRStack writes L, B and R back out in that order.
 */
package ZalteTra.colorcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class LBRlist {
    List<LBRpixel> lbr = null;
    int w;
    int h;

    public LBRlist(ImagePlus img, boolean inventBlue) {
        this((ColorProcessor) img.getProcessor(), inventBlue);
    }

    // helper method for streaming into a list
    private LBRpixel setLBRpixel(ImageStack stack, int i) {
        // Reads slices 1 to 3 at flat pixel index i, so the pixel keeps the stack's slice order.
        double[] pix = IntStream.range(0, 3)
                .mapToDouble(ch -> stack.getProcessor(ch + 1).getf(i))
                .toArray();
        return new LBRpixel(pix);
    }

    public LBRlist(LBR lbrIn, boolean inventBlue) {
        ImageStack stack = lbrIn.getSlice(0);
        w = stack.getWidth();
        h = stack.getHeight();
        int size = w * h;
        lbr = new ArrayList<>(size);
        // forEachOrdered keeps list index equal to pixel index, which getLBRStack relies on when
        // it lays the values back into w by h arrays.
        IntStream.range(0, size).mapToObj(i -> setLBRpixel(stack, i)).forEachOrdered(lbr::add);
    }

    public LBRlist(ColorProcessor ip, boolean inventBlue) {
        int size = ip.getPixelCount();
        w = ip.getWidth();
        h = ip.getHeight();
        boolean takeGreen = false;
        byte[] R = new byte[size];
        byte[] G = new byte[size];
        byte[] B = new byte[size];
        lbr = new ArrayList<>(size);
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
                // Example: r=100, g=50 gives l=200, br=0.25 and rr=0.5.
                double l = r + 2 * g;
                // A black pixel gets ratios of 0 instead of NaN from 0/0.
                double br = l > 0 ? g / l : 0; // black: no colour ratios
                double rr = l > 0 ? r / l : 0;
                lbr.add(new LBRpixel(l, br, rr));
            }
        } else {
            R = ip.getChannel(1);
            G = ip.getChannel(2);
            // With inventBlue set, B keeps the BlueChannel pixels instead of channel 3.
            if (!inventBlue) {
                B = ip.getChannel(3);
            }

            for (int i = 0; i < size; i++) {
                double r = R[i] & 0xFF;
                double g = G[i] & 0xFF;
                double b = B[i] & 0xFF;
                // Example: r=60, g=30, b=10 gives l=100, br=0.1 and rr=0.6.
                double l = r + g + b;
                double br = l > 0 ? b / l : 0;
                double rr = l > 0 ? r / l : 0;
                lbr.add(new LBRpixel(l, br, rr));
            }
        }
    }

    List<LBRpixel> getLBRList() {
        return lbr;
    }

    ImageStack getLBRStack() {

        double[] L = lbr.stream().mapToDouble(e -> e.getL()).toArray();
        double[] B = lbr.stream().mapToDouble(e -> e.getB()).toArray();
        double[] R = lbr.stream().mapToDouble(e -> e.getR()).toArray();
        ImageStack stack = new ImageStack(w, h);
        stack.addSlice("L", new FloatProcessor(w, h, L));
        stack.addSlice("B", new FloatProcessor(w, h, B));
        stack.addSlice("R", new FloatProcessor(w, h, R));

        return stack;
    }
}
