/*
 * Classifies image pixels with a trained Weka classifier using hue, saturation and brightness as
 * features, and builds labelled training sets from colour data and ground-truth stacks. Each pixel
 * becomes one instance against the shared four-attribute header, with the class as attribute 3.
 * Features come either from an 8-bit RGB ColorProcessor via Color.RGBtoHSB or from three float or
 * double channels via RGBtoHSBdouble. Prediction methods then pack per-pixel class indices or
 * class probabilities into a float image through convertToImpPlus. The per-pixel loops run over
 * the width times height fixed in the constructor, so inputs must match that size.
 */
package segmentation;

import ZalteTra.Parameters;
import ZalteTra.colorcorrector.RGBDouble;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.Debug;
import weka.core.DenseInstance;
import weka.core.Instances;

public class WekaHandler implements Segmenter{

    private AbstractClassifier classifier;
    //we call it a feature vector but it is actually a list of attributes
    ArrayList<Attribute> featureVec;
    private final int width;
    private final int height;
    private final int imgSize;
    private final int nSlices;
    private final int nAttr;
    private ImagePlus probsImg;
    private ImagePlus img;
    private int countBg;
    private int countIsl;
    private int countExo;

    public WekaHandler(AbstractClassifier classifier, int width, int height) {
        this(classifier, width, height, 1);
    }

    /**
     * The order of the class values fixes the class indices: ClassI is 0, ClassB 1 and ClassE 2.
     * These are the numbers classifyInstance returns and the positions that probability
     * distributions are indexed by.
     */
    public WekaHandler(AbstractClassifier classifier, int width, int height, int nSlices) {
        this.width = width;
        this.height = height;
        this.imgSize = width * height;
        this.nSlices = nSlices;
        Attribute attr1 = new Attribute("H");
        Attribute attr2 = new Attribute("S");
        Attribute attr3 = new Attribute("B");
        List<String> classes = new ArrayList<>(3);
        classes.add("ClassI");
        classes.add("ClassB");
        classes.add("ClassE");
        Attribute pixelClass = new Attribute("theClass", classes);

        featureVec = new ArrayList<>();
        featureVec.add(attr1);
        featureVec.add(attr2);
        featureVec.add(attr3);
        featureVec.add(pixelClass);
        this.nAttr = 3;
        this.classifier = classifier;

    }

    /**
     * Each entry of distributions holds one pixel's values; channels picks which entries become
     * image planes, each scaled by 255. A probability of 0.4 for the chosen entry gives 102, and a
     * class index of 2 from the segmentation methods gives 510. More than one channel yields a
     * stack, while one channel yields a single FloatProcessor.
     */
    private ImagePlus convertToImpPlus(double[][] distributions, int[] channels, String title){
        int nChan = channels.length;
        float scale = 255f;
        float[][] slices = new float [channels.length][imgSize];
        for(int i = 0; i < imgSize; i++){
            double[] pixDists = distributions[i];
            for(int ch = 0; ch < channels.length; ch++){
                slices[ch][i] = (float) pixDists[channels[ch]] * scale;
            }
        }
        ColorModel cm = null;
        ImagePlus result;
        if(nChan > 1){
            ImageStack stack = new ImageStack(width, height);
            for(int slice = 0; slice < nChan; slice++){
                FloatProcessor ip = new FloatProcessor(width, height, slices[slice], cm);
                stack.addSlice(ip);
            }
            result = new ImagePlus(title, stack);
        }else{
            FloatProcessor ip = new FloatProcessor(width, height, slices[0], cm);
            result = new ImagePlus(title, ip);
        }
        return result;
    }

    /**
     * Fill in the HSB object with Hue, Saturation and Brightness according to the RGB input channels given.
     */

    private Instances fillHSB(ImagePlus img) {
        Instances testingSet = new Instances("Rel2", this.featureVec, imgSize);
        testingSet.setClassIndex(3);
        // The cast requires an RGB image; any other processor type throws ClassCastException.
        ColorProcessor ip = (ColorProcessor) img.getProcessor();
        byte[] channelR = new byte[imgSize];
        byte[] channelG = new byte[imgSize];
        byte[] channelB = new byte[imgSize];
        ip.getRGB(channelR, channelG, channelB);

        float[] hsb = new float[3];
        for (int i = 0; i < imgSize; i++) {
            // The mask undoes Java's signed bytes; Color.RGBtoHSB refills the same hsb array on
            // each call and returns components in [0,1].
            hsb = Color.RGBtoHSB(channelR[i] & 0xFF, channelG[i] & 0xFF, channelB[i] & 0xFF, hsb);
            DenseInstance instance = new DenseInstance(4);
            for (int attr = 0; attr < nAttr; attr++) {
                instance.setValue(attr, hsb[attr]);
            }
            testingSet.add(instance);
        }
        return testingSet;
    }

    /**
     * Create HSB dataset for a multiple slice image.
     */
    private Instances fillHSB(ImageStack rgbStack){
        // Only stack slices 1 to 3 are read, as red, green and blue, so one plane is described no
        // matter how many slices follow.
        Instances dataset = new Instances("Rel2", this.featureVec, imgSize);
        dataset.setClassIndex(3);
        float[] channelR = (float[]) rgbStack.getPixels(1);
        float[] channelG = (float[]) rgbStack.getPixels(2);
        float[] channelB = (float[]) rgbStack.getPixels(3);
        //now fill in the feature vector i.e. the instances object
        for(int i = 0; i < imgSize; i++){
             double [] hsb = RGBtoHSBdouble(channelR[i], channelG[i], channelB[i]);

            DenseInstance instance = new DenseInstance(4);
            for(int attr = 0; attr < nAttr; attr++){
                instance.setValue(attr, hsb[attr]);
            }
            dataset.add(instance);
        }
        return dataset;
    }

    /**
     * Double version of the HSB conversion, used for float and double inputs. Hue lands in [0,1)
     * and saturation in [0,1], but brightness is the channel maximum itself, unlike
     * Color.RGBtoHSB, which divides by 255. Example r=1, g=0.5, b=0: cmax is 1, cmin is 0 and
     * saturation is 1; red is the maximum, so hue = bluec - greenc = 1 - 0.5, which divided by 6
     * gives 0.083.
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
        // Grey pixels, black included, have no spread and get hue 0, which also keeps the
        // divisions by cmax - cmin below from dividing by zero.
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
            // A red-maximum pixel with blue above green gives a negative hue, which is wrapped
            // into [0,1).
            if (hue < 0)
                hue = hue + 1.0;
        }
        double[] hsbvals = new double[3];
        hsbvals[0] = hue;
        hsbvals[1] = saturation;
        hsbvals[2] = brightness;
        return hsbvals;
    }

    /**
     * Appends labelled instances to set, creating it with capacity for all ground-truth pixels
     * when it is null. Ground-truth slice slice+1 pairs with imgStack entry slice, and each grey
     * level is mapped to a class through Parameters.gtMap, whose toInt becomes the class value.
     */
    public Instances fillHSBandGTarray(List<RGBDouble> imgStack, ImagePlus gt, Instances set) {
        if (set == null) {
            int size = gt.getWidth() * gt.getHeight() * gt.getNSlices();
            set = new Instances("Rel2", this.featureVec, size);
        }
        set.setClassIndex(3);
        ImageStack stack = gt.getStack();
        int nSlices = stack.size();
        for (int slice = 0; slice < nSlices; slice++) {
            RGBDouble img = imgStack.get(slice);
            double[] r = img.getChannel(0);
            double[] g = img.getChannel(1);
            double[] b = img.getChannel(2);
            byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();

            for (int i = 0; i < imgSize; i++) {
                double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
                DenseInstance instance = new DenseInstance(4);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }
                int x = (gtPix[i] & 0x000000FF);
                Parameters.GT gtClass = Parameters.gtMap.get(x);
                instance.setValue(nAttr, gtClass.toInt());
                set.add(instance);
            }
        }
        return set;
    }

    /**
     * Like fillHSBandGTarray, but it always starts a new set and reads red, green and blue from
     * slices 1 to 3 of each float stack.
     */
    public Instances fillHSBandGT(List<ImageStack> imgStack, ImagePlus gt) {
        int size = gt.getWidth() * gt.getHeight() * gt.getNSlices();
        Instances set = new Instances("Rel2", this.featureVec, size);
        set.setClassIndex(3);
        ImageStack stack = gt.getStack();
        int nSlices = stack.size();
        for (int slice = 0; slice < nSlices; slice++) {
            ImageStack img = imgStack.get(slice);
            float[] r = (float[]) img.getProcessor(1).getPixels();
            float[] g = (float[]) img.getProcessor(2).getPixels();
            float[] b = (float[]) img.getProcessor(3).getPixels();
            byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();

            for (int i = 0; i < imgSize; i++) {
                double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);
                DenseInstance instance = new DenseInstance(4);
                for (int attr = 0; attr < nAttr; attr++) {
                    instance.setValue(attr, hsb[attr]);
                }
                int x = (gtPix[i] & 0x000000FF);
                Parameters.GT gtClass = Parameters.gtMap.get(x);
                instance.setValue(nAttr, gtClass.toInt());
                set.add(instance);
            }
        }
        return set;
    }

    /**
     * Runs the classifier on every pixel and keeps only the first class's probability, scaled to
     * 0-255 in a single float plane titled with a prob prefix.
     */
    public ImagePlus getProbabilities(ImagePlus img){
        Instances dataset = fillHSB(img);
        double[][] distributions = new double[dataset.size()][];
        try {
            for(int i = 0; i<dataset.size(); i++){
                distributions[i] = classifier.distributionForInstance(dataset.get(i));
            }
        } catch (Exception e) {
            throw new RuntimeException(e); // no map with rows missing
        }
        return convertToImpPlus(distributions, new int[]{0}, "prob".concat(img.getTitle()));
    }

    /**
     * Same as getProbabilities, but the features come from the first three float slices of the
     * image's stack.
     */
    public ImagePlus getProbabilitiesForFloatStack(ImagePlus image){
        Instances dataset = fillHSB(image.getImageStack());
        double[][] distributions = new double[dataset.size()][];
        try {
            for(int i = 0; i<dataset.size(); i++){
                distributions[i] = classifier.distributionForInstance(dataset.get(i));
            }
        } catch (Exception e) {
            throw new RuntimeException(e); // no map with rows missing
        }
        return convertToImpPlus(distributions, new int[]{0}, "prob".concat(image.getTitle()));
    }

    @Override
    public ImagePlus getSegmentationOfFloatStack(ImagePlus img){
        Instances dataset = fillHSB(img.getImageStack());
        double[][] classification = new double[imgSize][1];
        for(int i = 0; i < imgSize; i++) {
            try {
                classification[i][0] = classifier.classifyInstance(dataset.instance(i));
            } catch (Exception e) {
                throw new RuntimeException(e); // no pixel silently left in class 0
            }
        }
        return convertToImpPlus(classification, new int[] {0}, "seg_".concat(img.getTitle()));
    }

    @Override
    public ImagePlus getSegmentation(ImagePlus img) {
        Instances testingSet = fillHSB(img);
        double[][] classification = new double[imgSize][1];
        for (int i = 0; i < imgSize; i++) {
            try {
                classification[i][0] = classifier.classifyInstance(testingSet.instance(i));
            } catch (Exception e) {
                throw new RuntimeException(e); // no pixel silently left in class 0
            }
        }
        img = convertToImpPlus(classification, new int[]{0}, "seg_".concat(img.getTitle()));
        return img;
    }

    /**
     * Loads a serialized classifier with Debug.loadFromFile and an image from relative paths under
     * data, sizes a handler to that image and computes its probability map.
     */
    public static void main(String[] args){
        String classifierFolder = "data";
        String classifierName = "classifier-HSV-RF";
        String dataFolder = "data/img";
        String testImg = "test_image.jpg";
        String classifierFile = Paths.get(classifierFolder, classifierName).toString();
        AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);
        String imgPath = Paths.get(dataFolder, testImg).toString();
        ImagePlus image = IJ.openImage(imgPath);
        WekaHandler classInst = new WekaHandler(classifier, image.getWidth(), image.getHeight(), 1);
        classInst.getProbabilities(image);
    }
}
