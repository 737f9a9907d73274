package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Reads images from GT directory
 */
public class GTReader extends SwingWorker<ImagePlus, Void> {

	private int wr;
	private int hr;
	private ImageReader gtReader;
	private FileImgReader imgReader;
	private ImagePlus gtResized = new ImagePlus();
  	private ImageStack stack;
	private ImagePlus gtImage;
	private StackUtils sUtils;
	private boolean resize = false;
	/**
	 * The default comes from Parameters; the three-argument constructor overrides it.
	 */
	private boolean gtNameFromImg = Parameters.gtFromImageName;
	Roi processingArea = null;

	/**
	 * @param params Common parameters object. GT and training image will be read accordingly.
	 * @param resize true: Resize the input due desired sub-sampling
	 */
	public GTReader(Parameters params, boolean resize) {
		DataAccess gtAccess = params.getData(Key.GT_DIR);
		DataAccess imgAccess = params.getData(Key.IN_TRAINING);
		gtResized.setTitle(new File(gtAccess.getPath()).getName());
		this.resize = resize;
		boolean getByImage = true;

		gtReader = new FileImgReader(gtAccess, getByImage);
		imgReader = new FileImgReader(imgAccess, getByImage);
		
		// The first label image is read only to size the stack. The reset makes doInBackground
		// start again from that image.
		gtImage = gtReader.getImage();
		gtReader.reset();
		// Without any label image, wr and hr stay 0 and sUtils stays null.
		if (gtImage != null) {
			if (resize) {
				processingArea = ResizeUtils.getSubsamplingRoi(gtImage, Parameters.xSSampling, Parameters.ySSampling);
			}
			Rectangle bounds = ResizeUtils.getDims(gtImage, resize);
			wr = bounds.width;
			hr = bounds.height;
			
			sUtils = new StackUtils(processingArea, resize, wr, hr);
		}
		stack = new ImageStack(wr, hr);
	}
	
	/**
	 * @param params Common parameters object. GT and training image will be read accordingly.
	 * @param gtNameFromImg true: use names of input images to determine names of label patterns; false: use list of file names of label images directly
	 * @param resize true: Resize the input due desired sub-sampling
	 */
	public GTReader(Parameters params, boolean gtNameFromImg, boolean resize) {
		this(params, resize);
		this.gtNameFromImg = gtNameFromImg;
	}

	public ImagePlus getGT() {
		return gtResized;
	}
	
	@Override
	protected ImagePlus doInBackground() throws Exception {
		
		if (gtNameFromImg) {
			while ((gtImage = gtReader.getImage()) != null) {
				/*Check if worker was cancelled and stop activity */
				if (isCancelled()) {
					// Slices already read remain in gtResized.
					return null;
				}
				
				// In name mode only 8-bit grayscale labels are accepted; one RGB label aborts the
				// whole read.
				if (gtImage.getType() != ImagePlus.GRAY8) throw new IllegalArgumentException(StrDefs.RGB_GT_WARN);
				  
				if (resize) {
					gtImage.setProcessor(sUtils.resize(gtImage));
				}
				stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());			
				// The stack is set again after every slice, so gtResized holds all slices read so
				// far.
				gtResized.setStack(stack);
			}
		} else {
			int nImages = imgReader.getNImages();
			int nGTimages = gtReader.getNImages();
			// In count mode the number of input and label images has to be equal.
			if (nImages != nGTimages) {
				throw new IllegalArgumentException(StrDefs.INCORRECT_LABEL_COUNT);
			}
			gtImage = gtReader.getImage(); // the reader was reset after the constructor read the first image
			while ((gtImage != null) && (!isCancelled())) {
				if (resize) {
					gtImage.setProcessor(sUtils.resize(gtImage));
				}
				stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());	
				gtResized.setStack(stack);	
				gtImage = gtReader.getImage();
			}
		}
		
		/*Return the ground truth */
		return gtResized;
	}

	@Override
	protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | IllegalArgumentException e) {
        	if (e instanceof IllegalArgumentException) {
    			IJ.showMessage(e.getMessage());
        	} else if (e.getCause() instanceof IllegalArgumentException) {
        		IJ.showMessage(e.getCause().getMessage());
        	}
            e.printStackTrace();
        } 
	}
}
