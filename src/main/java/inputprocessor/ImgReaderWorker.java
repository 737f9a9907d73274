package inputprocessor;

import ZalteTra.Parameters;

import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Read images from <b>img_dir</b> directory, prints them to Output imgs.
 *
 */
public class ImgReaderWorker extends SwingWorker<Void, Integer> {

	private ImagePlus img;
	private ImagePlus input;
	private ImagePlus gt;
	private int wr;
	private int hr;
	private List<String> gtNames = new LinkedList<String>();
	private StackUtils sUtils;
	private boolean resize;
	private ImageReader imgReader;
	
	private Roi processingArea = null;

	/**
	 * @param resize true: Resize the input for decrease processing time
	 * @param imgReader Object with which to read input images
	 * @param img Stack in which to store read input and GT slices
	 * @param input First input image
	 */
	public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input) {

		this.img = img;
		this.input = input;
		this.resize = resize;
		this.imgReader = imgReader;
		
		// The subsampling area and the target size are both taken from the first input and applied
		// to every later image.
		if (resize) {
			processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling, Parameters.ySSampling);
		}
		
		Rectangle bounds = ResizeUtils.getDims(input, resize);
		wr = bounds.width;
		hr = bounds.height;
		 
		// ImageStack rejects slices whose size differs from wr×hr.
		sUtils = new StackUtils(processingArea, resize, wr, hr);
	}
	
	/**
	 * @param resize true: Resize the input for decrease processing time
	 * @param imgReader Object with which to read input images
	 * @param img Stack in which to store read input and GT slices
	 * @param input First input image
	 * @param gt Stack containing ground truth slices
	 */
	public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input, ImagePlus gt) {
		this(resize, imgReader, img, input);
		this.gt = gt;
		// The label names are captured once. hasGTFile removes each match, so one label serves at
		// most one input.
		ImageStack stack = gt.getImageStack();
		for (int i = 0; i < stack.size(); ++i) {
			gtNames.add(stack.getSliceLabel(i + 1));
		}
	}
	
	/**
	 * Check if the GT stack has an image whose name contains the image title; a match is removed from the list
	 * @param title Title of the input image
	 * @return true: Check passed
	 */
	private boolean hasGTFile(String title) {
		boolean result = false;
		String lcTitle = title.toLowerCase();
		Iterator<String> gtName = gtNames.iterator();
		while (gtName.hasNext()) {
			// The match is a case-insensitive substring test, and the first label in stack order
			// that contains the title wins.
			if (gtName.next().toLowerCase().contains(lcTitle)) {
				result = true;
				gtName.remove();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Read an input slice, resize it if applicable, and add to the ImageStack object
	 * @param input Input slice
	 * @param stack ImageStack object to add slice to
	 * @return ImageStack object with slice added
	 */
	private ImageStack getInputSlice(ImagePlus input, ImageStack stack) {
		ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());
		if (resize) {
			slice.setProcessor(sUtils.resize(input));
		}
		stack.addSlice(slice.getTitle(), slice.getProcessor());	
		return stack;
	}

	@Override
	protected Void doInBackground() throws Exception {
		//Fill imgs stack with input images
		ImageStack stack = new ImageStack(wr, hr);
		  
		// The first image was supplied to the constructor, so the reader is read only at the end
		// of each pass. There is no cancel check; reading ends when the reader returns null.
		while (input != null) { //no premature stop.		
			if (gt != null) {
				// With ground truth given, inputs without a matching label are left out.
				if (hasGTFile(input.getTitle())) {
					stack = getInputSlice(input, stack);
				} 
			} else {
				stack = getInputSlice(input, stack);
			}
			
			if (stack.getSize() > 0) img.setStack(stack); // an image without GT may come first

			// process() shows img once the count reaches 2. A single-slice stack is shown by
			// done() instead.
			publish(stack.getSize());
			input = imgReader.getImage();
		}
		
		return null;
	}
	
	@Override
	protected void process(List<Integer> nSlices) {
		Iterator<Integer> it = nSlices.iterator();
		while(it.hasNext()) {
			if (it.next() == 2) img.show();
		}
	}

	@Override
	protected void done() {
        try {
            get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			if (!(e instanceof CancellationException)) {
				e.printStackTrace();
			}
        }

		// A stack with no slices is never shown.
		if (img != null) {
			if (img.getNSlices() == 1) {
				img.show(); //show single training image
			}
		}
	}
}
