/*
 * Runs the analysis of each slice of an image stack on a background thread, then shows a histogram
 * of diameters. A slice is background-corrected, color-normalized, segmented with the given
 * classifier, saved as a TIFF and handed to a RoiGetter together with one overlay and one results
 * table shared by all slices. After the loop, LIParamsEval turns that table into the counts hDiam,
 * which the inner Histogram reads when done() builds the chart. The start button is disabled on
 * construction and enabled again at the end of done().
 */
package inputprocessor;

import ZalteTra.LIParamsEval;
import ZalteTra.Parameters;
import ZalteTra.ParticleFilter;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.DataAccess;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Toolbar;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.SwingWrapper;
import org.knowm.xchart.demo.charts.ExampleChart;
import org.knowm.xchart.style.CategoryStyler;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

public class AnalyzerWorker extends SwingWorker<Void, Void> {

	private final ImagePlus img;
	private final BGCorrector bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground, Parameters.bgPresmoothing);
	private final ColorCorrector colCorrector = new ColorCorrector();
	private final ParticleFilter filter = new ParticleFilter(Parameters.dXpixNorm, Parameters.dXpixNorm, Parameters.optMagnif);
	private final int nSlices;
	private AbstractClassifier classifier;
	private final int width;
	private final int height;
	/**
	 * Shared by the RoiGetter of every slice and read once by LIParamsEval, so the counts cover
	 * the whole stack.
	 */
	private ResultsTable rt = new ResultsTable();
	/**
	 * Filled only after the slice loop; done() builds the chart only when get() returned normally.
	 */
	private int [] hDiam;
	private JButton startBtn;
	private ImageCanvas canvas;
	private final DataAccess output; // segmentation output folder and file prefix
	
	public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, JButton startBtn, DataAccess output) {
		if (img == null) throw new IllegalArgumentException("parameter img equal to null");
		this.img = img;
		this.width = img.getWidth();
		this.height = img.getHeight();
		this.classifier = classifier;
		this.nSlices = img.getNSlices();
		this.startBtn = startBtn;
		this.output = output;
		// Stays disabled until done() enables it again.
		startBtn.setEnabled(false);
		this.canvas = img.getCanvas();
		canvas.addMouseListener(new MouseAdapter() {
		    @Override 
		    public void mouseClicked(MouseEvent e) {
		    	// With the hand or rectangle tool, a click on the canvas toggles overlay
		    	// visibility, showing the plain image under the outlines.
		    	if ((Toolbar.getToolId() == Toolbar.HAND) ||
		    			(Toolbar.getToolId() == Toolbar.RECTANGLE)) {
		    		img.setHideOverlay(!img.getHideOverlay());
		    	}
		    }
		});
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		boolean normalize = false;
		ImageStack input = img.getStack();
		Overlay overlay = new Overlay();
		img.setOverlay(overlay);
			
		// Stack slices are 1-based, hence idx + 1; cancellation is checked between slices, so a
		// started slice is finished first.
		for (int idx = 0; (idx < nSlices) && (!isCancelled()); ++idx) {
			LBR lbr = new LBR(input.getProcessor(idx + 1), Parameters.inventBlue, normalize);
			lbr = bgCorrector.correct(lbr);
			ImageStack result = colCorrector.normalize(lbr);
			ImagePlus normalized = new ImagePlus(input.getSliceLabel(idx + 1), result);
			ImageProcessor ip = RGB2Img.stack2color(result);
			// Only the displayed stack gets the color rendering; segmentation still uses the
			// normalized image.
			if (Parameters.showNormalized) {
				input.setProcessor(ip, idx + 1);
				img.setStack(input);
			}
			GCSegmenter segmenter = new GCSegmenter(classifier, width, height);
			ImagePlus segmented = segmenter.getSegmentationOfFloatStack(normalized);
			// The file name is the output prefix plus the slice label, e.g. prefix seg_ and label
			// a.tif give seg_a.tif in the output path.
			IJ.saveAsTiff(segmented, new File(output.getPath(), output.getPattern() + input.getSliceLabel(idx + 1)).getPath());

			RoiGetter roiGetter = new RoiGetter(segmented, overlay, rt, idx + 1);
			roiGetter.execute();
			roiGetter.done(); // the particles are measured before the histogram is made
		}
		// Also reached after a cancel, using the slices done so far, though done() then skips the
		// chart.
		LIParamsEval liParams = new LIParamsEval(rt, Parameters.dXpixNorm, Parameters.optMagnif);
		hDiam = liParams.hDiam;
		return null;
	}
	
	@Override
	protected void done() {
        // get() rethrows a failure of doInBackground as ExecutionException and a cancel as
        // CancellationException, so the chart is drawn only after a normal finish.
        try {
            get();
            CategoryChart chart = new Histogram().getChart();
            // displayChart() waits for the event thread, so it can't be called from done()
            new Thread(() -> new SwingWrapper(chart).displayChart().setTitle("Histogram")).start();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			// A cancel stays silent; other errors are printed and reported with their cause.
			if (!(e instanceof CancellationException)) {
				e.printStackTrace();
				IJ.error("Analysis failed: " + e.getCause());
			}
		}        
        startBtn.setEnabled(true);
	}
	
	private class Histogram implements ExampleChart<CategoryChart> {

	    @Override
	    public CategoryChart getChart() {
	    	
	    	List<String> xData = new ArrayList<String>();
	    	List<Double> yData = new ArrayList<Double>();
	    	// Fifteen edges give 14 bins, 0-50 to 650-700, filled from hDiam[0] to hDiam[13], plus
	    	// an open bin 700-inf that takes the last hDiam entry.
	    	int [] isletX = {0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600, 650, 700};
	    	String [] isletRange = new String [isletX.length];
	    	for (int i = 0; i < (isletX.length - 1); ++i) {
	    		String label = Integer.toString(isletX[i]) + "-" + Integer.toString(isletX[i + 1]);
	    		xData.add(label);
	    		yData.add((double)hDiam[i]);
	    		isletRange[i] = label;
	    	}
	    	String label = Integer.toString(isletX[isletX.length - 1]) + "-inf";
    		xData.add(label);
    		isletRange[isletRange.length - 1] = label;
    		yData.add((double)hDiam[hDiam.length - 1]);
	    	
	        // Create Chart
	        CategoryChart chart = new CategoryChartBuilder().title("Histogram of Islet diameters").xAxisTitle("Islet Diameter Range [µm]").yAxisTitle("Frequency").build();
	        chart.getStyler().setPlotContentSize(1); //bar gap = 0
	        
	        // Series
	        chart.addSeries("diameter", xData, yData);
	        
	        chart.getStyler().setXAxisLabelRotation(45);
	        chart.getStyler().setLegendVisible(false);
	        return chart;
	    }
	}
	
}
