/*
 * Thresholds an image so bright pixels are foreground, then measures the area and fitted ellipse
 * of each particle with ImageJ's particle analyser. Particles smaller than a circle of the
 * configured diameter are dropped. The three constructor values are fixed per instance and are
 * used only in that minimum-size calculation. filterParticles replaces the image's processor with
 * a thresholded 8-bit copy before measuring. main is a manual test that segments a sample image
 * with a saved Weka classifier and then filters it.
 */
package ZalteTra;

import ij.IJ;
import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.AutoThresholder;
import ij.process.ImageProcessor;

import java.nio.file.Paths;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;
import weka.core.Debug;

public class ParticleFilter {
    private final float thrDiam;
    private final float dXpixNorm;
    private final float optMagnif;
    
    public ParticleFilter(float thrDiam, float dXpixNorm, float optMagnif) {
        this.thrDiam = thrDiam;
        this.dXpixNorm = dXpixNorm;
        this.optMagnif = optMagnif;
    }
    
    /**
     * Binarizes the image
     * @param img image to threshold
     */
    private void setThreshold (ImagePlus img) {
        int thr;
        AutoThresholder thresholder = new AutoThresholder();
        AutoThresholder.Method method = AutoThresholder.Method.Default;
        
        ImageProcessor ip = img.getProcessor();
        ip.resetMinAndMax();
        // resetMinAndMax comes first so the 8-bit conversion scales the full value range to 0-255
        // before the histogram is taken.
        ip = ip.convertToByte(true);
        thr = thresholder.getThreshold(method, ip.getHistogram());

        // Pixels from thr up to 255 count as particles, so bright objects are the foreground.
        ip.setThreshold(thr, 255, ImageProcessor.NO_LUT_UPDATE);
        img.setProcessor(ip);
    }
    
    /**
     * Filters small particles from a binarized image
     * @param img image to analyse
     * @return table with the measurements of the remaining particles
     */
    public ResultsTable filterParticles(ImagePlus img) {
        setThreshold(img);
        //@TODO CLEAR_WORKSHEET 
        ResultsTable rt = new ResultsTable();
    
        RoiManager  roiMgr = RoiManager.getInstance();
        if (roiMgr == null) roiMgr = new RoiManager(true);
        
        int measurements = ParticleAnalyzer.AREA + ParticleAnalyzer.ELLIPSE;
        
        // Min particle radius in pixels
        double minRadius = 0.5 * thrDiam * optMagnif / dXpixNorm;
        
        // Min particle area in pixels
        double minSize = Math.PI*Math.pow(minRadius, 2);
        // With thrDiam 50 µm, optMagnif 2 and dXpixNorm 1, the minimum radius is 0.5*50*2/1 = 50
        // px and minSize is about 7854 px²; there is no upper size or circularity limit.
        double maxSize = Double.POSITIVE_INFINITY;
        double minCirc = 0;
        double maxCirc = 1;
        ParticleAnalyzer pa = new ParticleAnalyzer(ParticleAnalyzer.SHOW_OVERLAY_MASKS, measurements, rt, minSize, maxSize, minCirc, maxCirc);
        pa.setHideOutputImage(true); // If you want to directly display result add 'img.show()'
        pa.analyze(img); 
        //@TODO lin info etc
        return rt;
    }
	
	public static void main(String[] args) {
		// Test 
		String modelPath = "data";
		String modelName = "classifier-HSV-RF";
		String dataPath = "data/img";
		String testImgName = "test_image.jpg";		
		String modelFile = Paths.get(modelPath, modelName).toString();
		AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(modelFile);
		String imgPath = Paths.get(dataPath, testImgName).toString();
		ImagePlus image = IJ.openImage(imgPath);
		GCSegmenter gcs = new GCSegmenter(classifier, image.getWidth(), image.getHeight());
		ImagePlus wekasegment = gcs.getSegmentation(image);
		
		// A diameter threshold of 0 gives a minimum size of 0, so every particle is kept.
		ParticleFilter pf = new ParticleFilter(0, 1f, 1);
        pf.filterParticles(wekasegment);

	}

}
