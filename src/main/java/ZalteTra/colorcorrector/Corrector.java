/*
 * Applies per-channel gains or a background colour to image channels, with each routine in two
 * forms. One form reads the three byte channels of a packed RGB ImagePlus and works on a 0–255
 * scale. The other takes one double array per channel and clips at 1.0 where it clips. Gains
 * either scale channels directly, are first rescaled so that the brightest corrected channel
 * reaches full range, or are applied to the hue only while each pixel keeps its channel sum. The
 * helper classes feed the hue routines pixel by pixel, and piecewiseLinTransf serves the
 * background-mapping routines.
 */
package ZalteTra.colorcorrector;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

import velmevia.RGBPercentile;

public class Corrector
{
    private double[] getRGBGain(ImageProcessor[] rgb, double[] g) {
        int options = ImageStatistics.MIN_MAX;
        // Byte maxima are divided by 255, so the shared getRGBGain sees these channels on a 0–1
        // scale.
        double[] max = IntStream.range(0,rgb.length).mapToDouble(i ->
                ImageStatistics.getStatistics(rgb[i], options, null).max / 255.0
        ).toArray();
        return getRGBGain(max,g);
    }

    private double[] getRGBGain(double[][] rgb, double[] g) {
        // Here the maxima are taken from the arrays as given, without rescaling.
        double[] max = IntStream.range(0,rgb.length).mapToDouble(i -> StatUtils.max(rgb[i])
        ).toArray();
        return getRGBGain(max,g);
    }
    
    private ImageProcessor[] getRGBChannels(ImagePlus img)
    {
        final int nChans = 3;
        final int w = img.getWidth(), h = img.getHeight();
        ImageProcessor[] rgb = new ByteProcessor[nChans];
        byte[][] channel = new byte[nChans][w*h];
        ColorProcessor cp = (ColorProcessor)img.getProcessor();


        cp.getRGB(channel[0],channel[1],channel[2]);
        for(int i = 0; i < nChans; ++i)
            rgb[i] = new ByteProcessor(w, h, channel[i]);
        return rgb;
    }
    
    double[] getRGBGain(double[] maxrgb, double[] g)
    {
        // scale is the largest product of gain and channel maximum, and dividing g by it brings
        // that product to exactly 1. For example, g (2, 1, 0.5) with maxima (0.4, 0.9, 1.0) gives
        // products 0.8, 0.9 and 0.5, a scale of 0.9 and gains (2.22, 1.11, 0.56). An empty g
        // throws from getAsDouble.
        double scale = IntStream.range(0,g.length)
            .mapToDouble(i -> g[i] * maxrgb[i]).max().getAsDouble();
        
        double[] gain = DoubleStream.of(g).map((e) -> e / scale).toArray();
        return gain;
    }
    
    /**
     * Gives per-pixel access to an ImagePlus for the hue-preserving routines, holding its three
     * channels as byte arrays.
     */
    class HelperHueCorrector
    {
        final int nChan = 3;
        private double yn;
        byte[][] pix;
        double[] g;
        
        HelperHueCorrector(ImagePlus img, double[] g) 
        {
            this.g = g;
            int size = img.getWidth() * img.getHeight();
            ImageProcessor[] channel = getRGBChannels(img);
            this.pix = new byte[nChan][size];
            
            IntStream.range(0, nChan).forEach(i ->
                this.pix[i] = (byte[]) channel[i].getPixels()
            );
        }
        
        double[] getPn(int i) 
        {
            // Bytes are masked with 0xFF because Java bytes are signed; each value is then
            // multiplied by its gain and brought to a 0–1 scale.
            int[] p = IntStream.range(0, nChan).
                map((ch) -> this.pix[ch][i] & 0xFF).toArray();
            
            return IntStream.range(0, nChan)
                .mapToDouble((ch) -> this.g[ch] * p[ch] / 255.0).toArray();
        }
        
        // Calculate yn entry
        double getYn(int i, double[] pn)
        {
            int[] p = IntStream.range(0, nChan)
                    .map((ch) -> this.pix[ch][i] & 0xFF).toArray();                
                
                // yn makes the gained pixel keep its original channel sum. For (100, 50, 50) with
                // g (1, 2, 2), pn is about 0.392 per channel, y is 0.784 and yn is 0.667, so pn
                // times yn sums back to 0.784. A pixel with a zero sum gets 0 instead of a
                // division.
                double y = IntStream.of(p).sum() / 255.0;
                this.yn = y > 0 ? y / DoubleStream.of(pn).sum() : 0; // black stays black
            return this.yn;
        }
    }

    /**
     * Double-array counterpart of HelperHueCorrector: pixels are used as stored, with no 0xFF mask
     * and no division by 255.
     */
    private class HelperHueCorrectorDouble
    {
        private final int nChan = 3;
        private double yn;
        double[][] pixd;
        double[] g;

        public HelperHueCorrectorDouble (double[][] rgb, double[] g) 
        {
            this.pixd = rgb;
            this.g = g;
        }

        double[] getPn(int i)
        {
            double[] p = IntStream.range(0, nChan).
                    mapToDouble((ch) -> this.pixd[ch][i]).toArray();
            return IntStream.range(0, nChan)
                    .mapToDouble((ch) -> this.g[ch] * p[ch]).toArray();
        }

        // Calculate yn entry
        double getYn(int i, double[] pn)
        {
            DoubleStream p = IntStream.range(0,nChan)
                    .mapToDouble((ch) ->this.pixd[ch][i]);
            double y = p.sum();
            this.yn = y > 0 ? y / DoubleStream.of(pn).sum() : 0; // black stays black

            return this.yn;
        }
    }

    private double piecewiseLinTransf(double x0, double y0, double x) {
        double result;
        // Two straight segments join (0, 0), (x0, y0) and (1, 1): with x0 0.8 and y0 0.6, x 0.9
        // maps to 0.8 and x 0.4 maps to 0.3. x0 must lie strictly between 0 and 1 for both
        // segments to be defined.
        if (x > x0) result = (x - x0) / (1 - x0) * (1 - y0) + y0;
        else result = x / x0 * y0;
        return result;
    }
    
    double[][] corrNorm(ImagePlus img, double[] g)
    {        
        ImageProcessor[] rgb = getRGBChannels(img);
        // Gains are rescaled by the channel maxima first, so no channel exceeds 255 and the
        // largest corrected channel maximum reaches exactly 255.
        double[] gain = getRGBGain(rgb, g);
        double[][] result = new double[3][];
        
        for(int chan = 0; chan < 3; ++chan)
        {
            byte[] pix = (byte[])rgb[chan].getPixels();
            final double chg = gain[chan];
            result[chan] = IntStream.range(0, pix.length)
                    .mapToDouble(i -> (pix[i] & 0xFF) * chg).toArray();
        }
        return result;
    }

    double[][] corrNorm(double[][] img, double[] g)
    {
        // The largest corrected channel maximum becomes 1 whatever scale the input uses.
        double[] gain = getRGBGain(img, g);
        double[][] result = new double[3][];

        for(int chan = 0; chan < 3; ++chan)
        {
            double[] pix = img[chan];
            final double chg = gain[chan];
            result[chan] = IntStream.range(0, pix.length)
                    .mapToDouble(i -> pix[i] * chg).toArray();
        }

        return result;
    }

    double[][] corrIgnoreOutliers(ImagePlus img, double[] g, double p)
    {
        ImageProcessor[] rgb = getRGBChannels(img);
        // Per-channel values from RGBPercentile take the place of the channel maxima in
        // getRGBGain, and corrClip then applies the resulting gains with capping.
        double[] maxrgb = new RGBPercentile().getRGBpercentile(rgb, p);
        double[] gain = getRGBGain(maxrgb, g);
        return corrClip(img, gain);
    }

    double[][] corrIgnoreOutliers(double[][] rgb, double[] g, double p)
    {
        double[] maxrgb = new RGBPercentile().getRGBpercentile(rgb, p);
        double[] gain = getRGBGain(maxrgb, g);
        return corrClip(rgb, gain);
    }

    // 3D matrix (x,y) by channels;  in case RGB nChan = 3
    // Correction is made to avoid hue shift
    double[][] corrHueOnly(ImagePlus img, double[] g)
    {
        Corrector.HelperHueCorrector helper = new HelperHueCorrector(img, g);
        int size = img.getWidth()*img.getHeight();
        double[][] result = new double[3][size];
        
        IntStream.range(0, size).forEach(i -> {
            double[] pn = helper.getPn(i);
            double yn = helper.getYn(i, pn);
            
            // c is capped at 1/max(pn) so the largest channel never passes 255, and an overflowing
            // pixel loses brightness rather than hue. A zero pn gives an infinite reciprocal,
            // which min passes over unless all three are zero; in that case yn of 0 wins. In the
            // earlier example 1/0.392 is 2.55, so c stays 0.667 and each channel becomes 66.7.
            double pnInv = DoubleStream.of(pn).map((e) -> 1/e).min().getAsDouble();
            double c = Math.min(yn, pnInv);
            double[] pResult = DoubleStream
                .of(pn).map((e) -> e * c * 255.0).toArray();
            IntStream.range(0, 3).forEach(ch -> result[ch][i] = pResult[ch]);
        });
        return result;
    }

    // 3D matrix (x,y) by channels;  in case RGB nChan = 3
    // Correction is made to avoid hue shift
    double[][] corrHueOnly(double[][] rgb, double[] g)
    {
        HelperHueCorrectorDouble helper = new HelperHueCorrectorDouble(rgb, g);
        int size = rgb[0].length;
        double[][] result = new double[3][size];

        IntStream.range(0, size).forEach(i -> {
            double[] pn = helper.getPn(i);
            double yn = helper.getYn(i, pn);

            // Uses the same cap as the byte form, here against 1.0 instead of 255.
            double pnInv = DoubleStream.of(pn).map((e) -> 1/e).min().getAsDouble();
            double c = Math.min(yn, pnInv);
            double[] pResult = DoubleStream
                    .of(pn).map((e) -> e * c).toArray();
            IntStream.range(0, 3).forEach(ch -> result[ch][i] = pResult[ch]);
        });
        return result;
    }

    double[][] corrHueOnlyClip(ImagePlus img, double[] g)
    {
        Corrector.HelperHueCorrector helper = new HelperHueCorrector(img, g);
        int size = img.getWidth()*img.getHeight();
        double[][] result = new double[3][size];
                
        IntStream.range(0, size).forEach(i -> {
            double[] pn = helper.getPn(i);
            // c is not capped here. Each channel is instead clipped to 255 on its own, so an
            // overflowing pixel's channel ratios change.
            double c = helper.getYn(i, pn);
           
            double[] pResult = DoubleStream
                        .of(pn).map((e) -> c * e * 255.0)
                        .map((e) -> Math.min(e, 255.0)).toArray();
            IntStream.range(0, 3).forEach(ch -> result[ch][i] = pResult[ch]);
            });
        return result;
    }

    double[][] corrHueOnlyClip(double[][] rgb, double[] g)
    {
        HelperHueCorrectorDouble helper = new HelperHueCorrectorDouble(rgb, g);
        int size = rgb[0].length;
        double[][] result = new double[3][size];

        IntStream.range(0, size).forEach(i -> {
            double[] pn = helper.getPn(i);
            double c = helper.getYn(i, pn);

            double[] pResult = DoubleStream
                    .of(pn).map((e) -> c * e)
                    .map((e) -> Math.min(e, 1.0)).toArray();
            IntStream.range(0, 3).forEach(ch -> result[ch][i] = pResult[ch]);
        });
        return result;
    }
    
    // 3D matrix (x,y) by channels; nChan = 3
    double[][] corrClip(ImagePlus img, double[] g)
    {
        ImageProcessor[] rgb = getRGBChannels(img);
        int size = img.getWidth()*img.getHeight();
        double[][] result = new double[3][size];
        
        for(int chan = 0; chan < 3; ++chan)
        {
            byte[] pix = (byte[])rgb[chan].getPixels();
            // g is applied as given, without rescaling by channel maxima; corrIgnoreOutliers
            // passes gains that it has already rescaled.
            final double chg = g[chan];
            result[chan] = IntStream.range(0, pix.length)
                    .mapToDouble(i -> Math.min((pix[i] & 0xFF) * chg, 255.0)).toArray();
        }
        return result;
    }

    // 3D matrix (x,y) by channels; nChan = 3
    double[][] corrClip(double[][] rgb, double[] g)
    {
        int size = rgb[0].length;
        double[][] result = new double[3][size];

        for(int chan = 0; chan < 3; ++chan)
        {
            double[] pix = rgb[chan];
            final double chg = g[chan];
            result[chan] = IntStream.range(0, pix.length)
                    .mapToDouble(i -> Math.min(pix[i] * chg, 1.0)).toArray();
        }
        return result;
    }

    double[][] corrPiecewise(ImagePlus img, RGBpixel brgb)
    {
        double[] px = brgb.getPix();
        // t is the mean of the three background components. Each channel's background value is
        // mapped onto t while 0 and full range stay fixed, so the background becomes grey.
        final double t = DoubleStream.of(px).sum() / 3;
        ImageProcessor[] rgb = getRGBChannels(img);
        int size = img.getWidth()*img.getHeight();
        double[][] result = new double[3][size];
        
        // map each channel's background value onto the mean background level
        for (int ch = 0; ch < 3; ++ch)
        {
            final double brbgComp = px[ch];
            byte[] pix = (byte[])rgb[ch].getPixels();

            for (int i=0; i < size; ++i)
                result[ch][i] = piecewiseLinTransf(brbgComp, t, (pix[i] & 0xFF) / 255.0) * 255.0;
        }
        return result;
    }

    double[][] corrPiecewise(double[][] rgb, RGBpixel brgb)
    {
        double[] px = brgb.getPix();
        final double t = DoubleStream.of(px).sum() / 3;
        int size = rgb[0].length;
        double[][] result = new double[3][size];

        // map each channel's background value onto the mean background level
        for (int ch = 0; ch < 3; ++ch)
        {
            final double brbgComp = px[ch];
            double[] pix = rgb[ch];

            // Pixels are used as stored, so they must already be on the 0–1 scale that
            // piecewiseLinTransf treats as full range.
            for (int i=0; i < size; ++i)
                result[ch][i] = piecewiseLinTransf(brbgComp, t, pix[i]);
        }
        return result;
    }

}
