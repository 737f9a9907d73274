package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.ImagePlus;

/**
 * Reader of the input images of a data set.
 */
public interface ImageReader {

    /**
     * @return the next image, or null after the last one
     */
    ImagePlus getImage();

    /**
     * @param filename name of the image to read
     * @return the image of that name
     */
    ImagePlus getImage(String filename);

    void setImageName(String filename, DataAccess channel);

    /**
     * @return name of the data set
     */
    String getSetName();

    boolean isRGB();

    /**
     * Start reading from the first image again.
     */
    void reset();

    /**
     * Number of images in the set; getImage() returns that many before it returns null.
     */
    int getNImages();

    void setIndex(int idx);
}
