package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

public class ResizeUtils {
	/**
	 * Calculate the current dimensions of the
	 * input image based on its size and the presence of
	 * a selection.
	 * 
	 * @param img {@link ImagePlus}
	 * @param training if {@code true}, the dimensions are divided
	 * by the subsampling factors
	 * @return {@link Rectangle} object {@code x, y, width, height},
	 * or {@code null} if the image is {@code null}.
	 * The {@code x, y} values are always {@code 0}
	 */
		
	protected static Rectangle getDims(ImagePlus img, boolean training) {
		// Only the selection's size is used; its position is dropped, so x and y stay 0. The
		// subsampling factors must be non-zero, and integer division truncates: width 1001 with
		// factor 4 gives 250.
		Rectangle bounds = null;
		if(img != null) {
			int wr = img.getWidth();
			int hr = img.getHeight();
			Roi roi = img.getRoi();
			if (roi != null) {
				bounds = roi.getBounds();
				wr = bounds.width;
				hr = bounds.height;
			} 		
			if(training) {
				wr /= Parameters.xSSampling;
				hr /= Parameters.ySSampling;
			}
			bounds = new Rectangle(wr, hr);
		}
		return bounds;
	}
	
	/**
	 * Build a ROI inside the current selection (or the whole image)
	 * whose size is a multiple of the subsampling factors, centred
	 * on the original area.
	 */
	protected static Roi getSubsamplingRoi(ImagePlus img, int sx, int sy) {
		Roi currentRoi = img.getRoi();
		int xOff = 0;
		int yOff = 0;
		int width = img.getWidth();
		int height = img.getHeight();
		if(currentRoi != null) {
			Rectangle bounds = currentRoi.getBounds();
			xOff = bounds.x;
			yOff = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}
		// Example: width 103, sx 4: the remainder 3 moves the offset by 1 and width becomes 100,
		// so 1 pixel is trimmed on the left and 2 on the right.
		xOff += width%sx/2;
		yOff += height%sy/2;
		width = width/sx*sx; 
		height = height/sy*sy;
		return new Roi(xOff, yOff, width, height);

	}

}
