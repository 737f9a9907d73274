package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Crops and subsamples the slices of the input and GT stacks.
 */
public class StackUtils {
	private final Roi processingArea;
	private final boolean resize;
	private final int w;
	private final int h;

	/**
	 * @param processingArea area to crop, {@code null} for the whole image
	 * @param resize if {@code true}, the cropped image is scaled to {@code w x h}
	 * @param w width of the result
	 * @param h height of the result
	 */
	public StackUtils(Roi processingArea, boolean resize, int w, int h) {
		this.processingArea = processingArea;
		this.resize = resize;
		this.w = w;
		this.h = h;
	}

	/**
	 * Crop and subsample the image without interpolation,
	 * so that the GT grey levels stay exact.
	 *
	 * @param img {@link ImagePlus} to resize
	 * @return {@link ImageProcessor} of the resized image
	 */
	public ImageProcessor resize(ImagePlus img) {
		ImageProcessor ip = img.getProcessor();
		if (processingArea != null) {
			ip.setRoi(processingArea);
			ip = ip.crop();
		}
		if (resize) {
			ip.setInterpolationMethod(ImageProcessor.NONE);
			ip = ip.resize(w, h);
		}
		return ip;
	}
}
