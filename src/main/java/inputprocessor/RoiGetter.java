/*
 * Turns a labelled GT stack into outlined ROIs. For each label it thresholds a slice at that
 * label's pixel value and runs ImageJ's particle analyzer, which collects regions above a minimum
 * area into a private RoiManager. The ROIs are then moved into the shared Overlay, coloured by
 * label and tagged with their slice. A positive slice index limits the work to the image's current
 * processor; zero walks every stack slice and stops on cancellation.
 */
package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * {@link SwingWorker} that analyzes the
 * GT image to obtain the ROIs for the valid
 * classes and stores them into an {@link Overlay}.
 *
 */
public class RoiGetter extends SwingWorker<Void, Void> {
	private Overlay overlay;
	private ImagePlus gt;
	private int sliceIdx = 0;
	private RoiManager manager;
	private ResultsTable rt;	
	private ParticleAnalyzer analyzer;

	public RoiGetter(ImagePlus gt, Overlay overlay) {
		this(gt, overlay, null, 0);
	}
	
	public RoiGetter(ImagePlus gt, Overlay overlay, ResultsTable rt, int sliceIdx) {
		this.sliceIdx = sliceIdx;
		this.gt = gt;
		this.overlay = overlay;
		this.rt = rt;
		this.manager = new RoiManager(false);
		manager.reset();
		if(rt == null)
			rt = new ResultsTable();
		
		ParticleAnalyzer.setRoiManager(manager);
		// Minimum particle area is the area of a circle whose diameter is thrDiam scaled by
		// optMagnif/dXpixNorm; a scaled diameter of 2 pixels gives π·1² ≈ 3.14.
		double areaThr = Math.PI * Math.pow(0.5*Parameters.thrDiam*Parameters.optMagnif/Parameters.dXpixNorm, 2);
		int options = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.INCLUDE_HOLES | ParticleAnalyzer.ADD_TO_MANAGER;
		int measurements = ParticleAnalyzer.AREA + ParticleAnalyzer.ELLIPSE;
		analyzer = new ParticleAnalyzer(options, measurements, rt, areaThr, Double.MAX_VALUE);			
	}	
	
	private void getRois(ImagePlus img, ImageProcessor ip, Parameters.GT[] gtLabels, int sliceNo) {
		Roi[] rois = null;
		for(Parameters.GT gtLabel : gtLabels) {
			// The inverse of gtMap gives the pixel value for this label; thresholding on [level,
			// level] selects exactly that value.
			int level = Parameters.gtMap.inverseBidiMap().get(gtLabel);
			ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
			if(analyzer.analyze(img, ip)) {	
				rois = manager.getRoisAsArray();
				for(int i = 0; i < rois.length; ++i) {
					Roi roi = rois[i];
					roi.setStrokeColor(Parameters.gtColor.get(gtLabel));
					roi.setPosition(sliceNo);
					roi.enableSubPixelResolution();
					this.overlay.add(roi);
				}
				// Clearing the manager after each label stops one label's ROIs from being
				// recoloured and added again with the next label.
				manager.reset();				
			}
		}		
	}	
	
	@Override
	protected Void doInBackground() throws Exception {		
		ImageStack stack = this.gt.getStack();
		Parameters.GT[] gtLabels = {Parameters.GT.EXO, Parameters.GT.ISL};
		if(sliceIdx > 0) {
			ImageProcessor ip = this.gt.getProcessor();
			getRois(this.gt, ip, gtLabels, sliceIdx);
		}
		else {
			for(int idx = 0; idx < stack.getSize() && !isCancelled(); ++idx) {
				ImageProcessor ip = stack.getProcessor(idx+1);
				getRois(this.gt, ip, gtLabels, idx+1);				
			}			
		}
		return null;		
	}
	
	@Override
	protected void done() {
		try {
			this.get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			// Cancellation after cancel(true) is expected and not printed; other failures are
			// printed.
			if(!(e instanceof CancellationException))
				e.printStackTrace();
		}
	}	
}
