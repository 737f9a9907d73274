/*
 * Segments an image by first turning it into a per-pixel probability map with a WekaHandler and
 * then passing that map to the graph-cut routine with three fixed weights. The cut result is
 * converted to 8-bit with scaling, and its title gets a segGC_ prefix. The float-stack path
 * differs only in how the probabilities are computed.
 */
package segmentation;

import graphcut.Graph_Cut;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import net.imglib2.type.numeric.real.FloatType;

import weka.classifiers.AbstractClassifier;

public class GCSegmenter implements Segmenter {
    private final float gcDataWeight = 0.8f;
    private final float gcEdgeWeight = 1.0f;
    private final float gcPottsWeight = 1.0f;
    private WekaHandler hsbClassifier;
    private Graph_Cut<FloatType> gc = new Graph_Cut<>();

    /**
     * The WekaHandler is built for one slice of width by height pixels, so every image passed in
     * later must have exactly that size.
     */
    public GCSegmenter(AbstractClassifier classifier, int width, int height) {
        hsbClassifier = new WekaHandler(classifier, width, height);
    }

    @Override
    public ImagePlus getSegmentation(ImagePlus img) {
        //first get probabilities
        ImagePlus probabs = hsbClassifier.getProbabilities(img);
        ImagePlus result = gc.processSingleChannelImage(probabs, null, gcDataWeight, gcEdgeWeight, gcPottsWeight);
        ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
        result.setProcessor(ip);
        result.setTitle("segGC_".concat(result.getShortTitle()));
        return result;
    }

    @Override
    public ImagePlus getSegmentationOfFloatStack(ImagePlus img) {
        ImagePlus probabs = hsbClassifier.getProbabilitiesForFloatStack(img);
        ImagePlus result = gc.processSingleChannelImage(probabs, null, gcDataWeight, gcEdgeWeight, gcPottsWeight);
        ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
        result.setProcessor(ip);
        result.setTitle("segGC_".concat(result.getShortTitle()));
        return result;
    }
}
