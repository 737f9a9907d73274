/*
 * Extracts the blue channel of an RGB image and decides whether blue is effectively absent by
 * checking how bright its upper values get; invent can then fill blue from green.
 */
package ZalteTra.colorcorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import velmevia.Percentile;

public class BlueChannel
{
    double minVal = 0.2;
    double p = 0.1;
    private ImageProcessor ip;
    private final int w;
    private final int h;
    
    public BlueChannel(ColorProcessor cp) 
    {
        // channel: RED=1, GREEN=2, BLUE=3
        this.ip = cp.getChannel(3, null);
        this.w = cp.getWidth();
        this.h = cp.getHeight();
    }
    
    public BlueChannel(ColorProcessor cp, double minVal, double p)
    {
        this(cp);
        this.minVal = minVal;
        this.p = p;
    }
    
    public boolean isMissing() {
        Percentile pctile = new Percentile();
        
        
        // With the default p of 0.1 this asks Percentile for the 0.9 level, and blue counts as
        // missing when that value falls below minVal, which is 0.2 by default.
        double maxB = pctile.getNormalizedPercentile(1 - p, ip);
        return maxB < minVal;
    }
    
    public ImageProcessor getBlueProcessor() {
        return ip;
    }

    @Deprecated
    ImagePlus invent(ImagePlus img) 
    {
        ImagePlus result = img;
        if(isMissing())
        {
            IJ.log("Inventing blue channel values");
            // The duplicate is changed, so the caller's image keeps its blue channel; when blue is
            // present the input image itself is returned.
            result = img.duplicate();
            ColorProcessor cp = (ColorProcessor)result.getProcessor();
            byte[] G = cp.getChannel(2);
            cp.setChannel(3,new ByteProcessor(w, h, G));
        }
        return result;
    }
    
}
