/*
 * Builds, on a SwingWorker background thread, a Weka data set with one instance per pixel: hue,
 * saturation and brightness computed from three float slices taken as red, green and blue, plus
 * the pixel class from a ground-truth stack when one is given. The constructor fixes the attribute
 * header with the class as attribute 3, and doInBackground fills it. getInstances waits for that
 * work, so execute() must have been started before it is called.
 */
package segmentation;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class InstanceMaker extends SwingWorker<Instances, Void> {

    private ArrayList<Attribute> featureVec;
    private List<ImagePlus> images;
    private ImagePlus gt = null;
    /**
     * Number of feature attributes; the class label is stored at this index, right after them.
     */
    private final int nAttr = 3;
    private Instances set = null;

    public InstanceMaker(List<ImagePlus> images, ImagePlus gt) {
        this.images = images;
        this.gt = gt;
        // without ground truth there is no size hint for the initial capacity
        int size = gt != null ? gt.getWidth() * gt.getHeight() * gt.getNSlices() : 0;
        Attribute attr1 = new Attribute("H");
        Attribute attr2 = new Attribute("S");
        Attribute attr3 = new Attribute("B");
        List<String> classes = new ArrayList<>(3);
        classes.add("ClassI");
        classes.add("ClassB");
        classes.add("ClassE");
        Attribute pixelClass = new Attribute("pixClass", classes);

        featureVec = new ArrayList<>();
        featureVec.add(attr1);
        featureVec.add(attr2);
        featureVec.add(attr3);
        featureVec.add(pixelClass);
        //create instances object
        set = new Instances("Rel2", featureVec, size);
        set.setClassIndex(3);
    }

    public InstanceMaker(List<ImagePlus> images) {
        this(images, null);
    }

    /**
     * Hue ends in [0,1) and brightness is the raw channel maximum, so brightness keeps the input's
     * scale. Example r=1, g=0, b=0.5: saturation is 1, greenc is 1 and bluec is 0.5, so hue is
     * (0.5-1)/6 = -0.083, which wraps to 0.917.
     */
    private double[] RGBtoHSBdouble(double r, double g, double b) {
        double hue, saturation, brightness;
        double cmax = (r > g) ? r : g;
        if (b > cmax) cmax = b;
        double cmin = (r < g) ? r : g;
        if (b < cmin) cmin = b;

        brightness = cmax;
        if (cmax != 0)
            saturation = (cmax - cmin) / cmax;
        else
            saturation = 0;
        if (saturation == 0)
            hue = 0;
        else {
            double redc = (cmax - r) / (cmax - cmin);
            double greenc = (cmax - g) / (cmax - cmin);
            double bluec = (cmax - b) / (cmax - cmin);
            if (r == cmax)
                hue = bluec - greenc;
            else if (g == cmax)
                hue = 2.0 + redc - bluec;
            else
                hue = 4.0 + greenc - redc;
            hue = hue / 6.0;
            if (hue < 0)
                hue = hue + 1.0;
        }
        double[] hsbvals = new double[3];
        hsbvals[0] = hue;
        hsbvals[1] = saturation;
        hsbvals[2] = brightness;
        return hsbvals;
    }

    @Override
    protected Instances doInBackground() throws Exception {
        ImageStack gtStack = null;
        byte[] gtPix = null;

        if (gt != null) {
            gtStack = gt.getStack();
        }
        int nSlices = images.size();
        ImageStack imgSlice = images.get(0).getImageStack();
        // The pixel count comes from the first image only, so every image and ground-truth slice
        // must have at least this many pixels.
        int imgSize = imgSlice.getWidth() * imgSlice.getHeight();
        for (int slice = 0; slice < nSlices; slice++) {
            ImageStack img = images.get(slice).getImageStack();

            float[] r = (float[]) img.getProcessor(1).getPixels();
            float[] g = (float[]) img.getProcessor(2).getPixels();
            float[] b = (float[]) img.getProcessor(3).getPixels();
            if (gt != null)
                gtPix = (byte[]) gtStack.getProcessor(slice + 1).getPixels();

            for (int i = 0; i < imgSize; i++) {
                double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
                DenseInstance instance = new DenseInstance(4);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }
                // Without ground truth the class value stays missing, since a new DenseInstance
                // starts with all values missing.
                if(gt != null) {
                    // Masking turns the signed byte into a 0-255 grey level before the lookup in
                    // Parameters.gtMap.
                    int x = (gtPix[i] & 0x000000FF);
                    Parameters.GT gtClass = Parameters.gtMap.get(x);
                    instance.setValue(nAttr, gtClass.toInt());
                }

                set.add(instance);
            }
        }
        return set;
    }

    protected void done(){
        try {
            set = get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            set = null; // no partial training set
        }
    }

    /**
     * Calls done(), whose get() blocks until the background work ends; on failure the stack trace
     * is printed and null is returned.
     */
    public Instances getInstances(){
        done();
        return set;
    }
}
