package ZalteTra;

/***
 * Camera calibration of the loaded images
 */
public abstract class ImageParameters {

    protected abstract float loadMagnif();   // Optical magnification

    protected abstract float loadXpixNorm(); // Pixel width, µm (in the middle plane)

    protected abstract float loadThrDiam();  // Diameter threshold

    /**
     * Each getter calls its load method again on every call; nothing is cached in this class.
     */
    public float getMagnif() {
        return loadMagnif();
    }

    public float getXpixNorm() {
        return loadXpixNorm();
    }

    public float getThrDiam() {
        return loadThrDiam();
    }
}
