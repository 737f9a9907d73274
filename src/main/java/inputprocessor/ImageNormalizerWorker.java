/*
 * Background-corrects and color-normalizes every slice of an image stack on a background thread.
 * Each normalized slice is kept as its own ImagePlus in output, which getResult() returns, while
 * the shown stack gets the color rendering of that slice in place. A cancel stops between slices,
 * leaving output with the slices done so far.
 */
package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Process image normalization in a background thread.<br>
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {

	private final ImagePlus img;
	private final BGCorrector bgCorrector;
	private final ColorCorrector colCorrector;
	/**
	 * getResult() returns this live list rather than a copy, so it can be read while slices are
	 * still being added.
	 */
	private List<ImagePlus> output = new ArrayList<ImagePlus>();
	private final int nSlices;

	/**
	 * @param img Image to normalize
	 */
	public ImageNormalizerWorker(ImagePlus img) {
		if (img == null) throw new IllegalArgumentException("parameter img equal to null");
		this.img = img;
		this.bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground, Parameters.bgPresmoothing);
		this.colCorrector = new ColorCorrector();
		this.nSlices = img.getNSlices();
	}
	
	/**
	 * @return List of normalized images
	 */
	public List<ImagePlus> getResult() {
		return output;
	}
	
	@Override
	protected List<ImagePlus> doInBackground() throws Exception {
		boolean normalize = false;
		ImageStack input = img.getStack();
		
		for (int idx = 0; (idx < nSlices) && (!isCancelled()); ++idx) {
			LBR lbr = new LBR(input.getProcessor(idx + 1), Parameters.inventBlue, normalize);
			lbr = bgCorrector.correct(lbr);
			ImageStack result = colCorrector.normalize(lbr);
			ImagePlus out = new ImagePlus(input.getSliceLabel(idx + 1), result);
			synchronized(output) {
				output.add(out);
			}
			
			ImageProcessor ip = RGB2Img.stack2color(result);
			// Replaces slice idx + 1 in the image itself, so the original pixels of that slice are
			// gone after normalization.
			input.setProcessor(ip, idx + 1);
			img.setStack(input);
		}
		return output;
	}
	
	@Override
	protected void done() {
        try {
            get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			// A cancel is not reported; other failures only print a stack trace.
			if (!(e instanceof CancellationException)) {
				e.printStackTrace();
			}
        }
	}
}
