/*
 * Flattens uneven illumination in each slice of an LBR. It estimates a smooth background with
 * ImageJ's BackgroundSubtracter and divides each pixel by that background. correct walks the
 * slices by index, and correctSlice rewrites pixels in place, so the LBR passed in is the one
 * returned.
 */
package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

import ij.ImageStack;
import ij.plugin.filter.BackgroundSubtracter;
import ij.process.ImageProcessor;

/**
 * Rolling ball background correction.
 */
public class ParaboloidCorrector implements BGCorrector
{
    private BackgroundSubtracter subtracter;
    private final double radius;
    private final boolean lightBackground;
    /**
     * Package-visible and mutable, unlike the other settings; the three-argument constructor
     * overwrites it after delegating.
     */
    boolean doPresmooth = true;

    /**
     * Creates ParaboloidCorrector instance with default presmooth setting
     * @param radius   radius of the rolling ball
     * @param lightBackground   <i>true</i> if background is lighter than foreground
     */
    public ParaboloidCorrector(double radius, boolean lightBackground)
    {
        this.subtracter = new BackgroundSubtracter();
        this.radius = radius;
        this.lightBackground = lightBackground;
    }


    public ParaboloidCorrector(double radius, boolean lightBackground, boolean doPresmooth)
    {
        this(radius, lightBackground);
        this.doPresmooth = doPresmooth;
    }

    private ImageStack correctSlice(ImageStack stack){
        boolean createBackground = true;
        boolean useParaboloid = true;
        boolean correctCorners = true;

        // Only the first processor of the stack is read and written. The float duplicate is
        // replaced by the background because createBackground is true.
        ImageProcessor l = stack.getProcessor(1);
        ImageProcessor lDup = l.duplicate().convertToFloat();
        subtracter.rollingBallBackground(lDup,this.radius, createBackground, lightBackground, useParaboloid,doPresmooth, correctCorners);

        final int pcnt = l.getPixelCount();
        // correction method: divide by the estimated background
        for (int p = 0; p < pcnt; ++p){
            // The 1e-6 keeps a zero background from dividing by zero; a pixel of 120 over a
            // background of 150 becomes 0.8.
            float pix = (float) (l.getf(p) / (lDup.getf(p)+1e-6));
            l.setf(p,pix);
        }
        return stack;
    }

    @Override
    public LBR correct(LBR lbr)
    {
        int nSlices = lbr.getNSlices();
        for (int i=0; i<nSlices; ++i) {
            // The index is set before getCurrentSlice so that the matching slice is read and then
            // replaced.
            lbr.setSliceIdx(i);
            lbr.setSlice(correctSlice(lbr.getCurrentSlice()));
        }
        return lbr;
    }


}
