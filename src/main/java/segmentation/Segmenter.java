package segmentation;

import ij.ImagePlus;

/**
 * Segments an image into islet and background pixels.
 */
public interface Segmenter {

    /**
     * @param img RGB image
     * @return segmentation of the image
     */
    ImagePlus getSegmentation(ImagePlus img);

    /**
     * @param img normalized image, a stack of the R, G and B float slices
     * @return segmentation of the image
     */
    ImagePlus getSegmentationOfFloatStack(ImagePlus img);
}
