/*
 * Estimates the colour of an image's bright background and derives per-channel corrections that
 * make that background neutral. LBRlist turns the pixels into a list of L, B and R values, and the
 * brightest topvals fraction by L is kept. The background colour comes from the peak of a B–R
 * histogram, from the B–R mean, or from the RGB mean of those pixels. normalize turns that colour
 * into reciprocal gains and hands them to the matching Corrector routine; PIECEWISE gets the
 * background pixel itself. The ImagePlus form returns channel arrays and the LBR form returns a
 * float stack.
 */
package ZalteTra.colorcorrector;

import ZalteTra.StrDefs;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class ColorCorrector
{
    /**
     * Ways to pick the background colour from the bright pixels; MEAN_RGB averages RGB values
     * instead of B and R.
     */
    public enum BGPixMethod
    {
        MAX,
        MEAN,
        MEAN_RGB,
    }
    
    public enum CorrectionMethod 
    {
        NORM,
        IGNORE_OUTLIERS,
        HUE_ONLY,
        HUE_ONLY_CLIP,
        CLIP,
        PIECEWISE,
    }
    
    double minVal = 0.2; // There is preset blue channel min value ~0.2 of max
    /**
     * Fraction of pixels, ranked by L, treated as bright background; 0.1 keeps the pixels above
     * the 90th percentile.
     */
    double topvals = 0.1;
    int  nBins = 100;
    BGPixMethod bgMethod = BGPixMethod.MAX;
    CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
    boolean inventBlue = true; // Invent Blue in case if not initially present.
    
    public ColorCorrector(){}
    
    public ColorCorrector(double topvals, int nBins, 
                          BGPixMethod method, CorrectionMethod correction,
                          boolean inventBlue)
    {
        this.topvals = topvals;
        this.nBins = nBins;
        this.bgMethod = method;
        this.correction = correction;
        this.inventBlue = inventBlue;
    }
    
    private double getThold(List<LBRpixel> lbr, double topvals) {
        double[] lvec = lbr.stream()
                .mapToDouble(x -> x.getL()).sorted().toArray();
        // Percentile takes a level from 0 to 100, hence the factor of 100; a topvals of 0.1 gives
        // the 90th percentile of L.
        return new Percentile()
                .evaluate(lvec, (1 - topvals) * 100);
    }
    
    private List<LBRpixel> getBrightest(List<LBRpixel> lbr, double thold) {
        // Pixels strictly above thold are kept, so pixels equal to the percentile value are left
        // out; the count only presizes the list.
        double[] lvec = lbr.stream()
                    .mapToDouble(x -> x.getL()).toArray();
        
        // filter the brightest part of the image
            int nBrightest = (int)IntStream.range(0, lvec.length)
                    .filter(i -> lvec[i] > thold).count();
            List<LBRpixel> br = new ArrayList<>(nBrightest);
            lbr.stream().filter(x-> x.getL() > thold)
                    .forEach(br::add);
            
        return br;
    }

    // 2D histogram over (B, R) chromaticity
    private int[] hist2(List<LBRpixel> pix, int nBins) {
        // Flat row-major table in which B picks the row and R the column. Values are scaled by
        // nBins, floored and clamped at the top, so with nBins 100 a B of 0.537 lands in row 53
        // and a B of exactly 1.0 lands in row 99.
        int[] h = new int[nBins*nBins];
        float nbf = nBins;
        pix.stream().forEach(x -> {
            int iu = Math.min((int)Math.floor(x.getB()*nbf), nBins - 1);
            int iv = Math.min((int)Math.floor(x.getR()*nbf), nBins - 1);
            h[iu*nBins+iv]++;
        });  
        return h;
    }
    
    private double[] hist2max(int[] h, int nBins) {
        // On equal counts the reduction keeps the earlier index. The index is split into row and
        // column, and each is moved to its bin centre: iMax 5312 with nBins 100 gives B 0.535 and
        // R 0.125.
        int iMax = IntStream.range(0, h.length)
                .reduce((i,j) -> h[i] < h[j] ? j : i).getAsInt();
        double u = ((iMax/nBins) + 0.5) / nBins;
        double v = ((iMax%nBins) + 0.5)/ nBins;
        return new double[] {u,v};
    }

    private double[] getMean(List<LBRpixel> pixels)
    {
        double sumB = pixels.stream().mapToDouble((e) -> e.getB()).sum();
        double sumR = pixels.stream().mapToDouble((e) -> e.getR()).sum();
        // An empty list makes n zero, so both means come out NaN.
        double n = pixels.size();        
        return new double[] {sumB/n, sumR/n};
    }
    
    private double[] getMeanRGB(ColorProcessor cp, List<LBRpixel> lbr, double thold)
    {
        // i counts list entries to address cp, so the list must follow the processor's pixel
        // order; the packed RGB value of each pixel above thold goes into RGBmean.
        int i = 0;
        final RGBmean mean = new RGBmean();
        Iterator<LBRpixel> it = lbr.iterator();
        while(it.hasNext()){
            if(it.next().getL() > thold) 
                mean.add(cp.get(i));
            ++i;
        }
        return mean.getMean();
    }

    private double[] getMeanRGB(double[][] rgb, List<LBRpixel> lbr, double thold)
    {
        // Uses the same index alignment as the ColorProcessor form, with rgb holding one array per
        // channel; if no pixel exceeds thold, cnt stays zero and each mean is NaN.
        int i = 0, cnt = 0;
        int nChan = 3;
        double[] sum = {0,0,0};

        Iterator<LBRpixel> it = lbr.iterator();
        while(it.hasNext()){
            if(it.next().getL() > thold){
                for (int ch=0; ch<nChan; ++ch)
                    sum[ch] += rgb[ch][i];
                ++cnt;
            }
            ++i;
        }

        double nElem = cnt;
        return DoubleStream.of(sum).map((e) -> e / nElem).toArray();
    }
    private RGBpixel getBRGB(List<LBRpixel> lbr){
        double thold = getThold(lbr, topvals);
        List<LBRpixel> br = getBrightest(lbr, thold);
        RGBpixel brgb;
        switch(bgMethod){
            case MAX:
                int[] h = hist2(br, nBins);
                double[] bgbr = hist2max(h, nBins);
                // L is fixed at 1, so the background carries only the B and R chromaticity of the
                // histogram peak.
                brgb = new RGBpixel(new LBRpixel(1, bgbr[0], bgbr[1]));
            break;
            case MEAN:
                double[] bbr = getMean(br);
                brgb = new RGBpixel(new LBRpixel(1, bbr[0], bbr[1]));
            break;
            // MEAN_RGB lands here, which is why the callers route only MAX and MEAN to this
            // method.
            default:
                throw new IllegalArgumentException("Invalid method value");
        }
        return brgb;
    }

    private RGBpixel getBRGB(ImagePlus img) {
        List<LBRpixel> lbr = new LBRlist(img, inventBlue).getLBRList();
        RGBpixel brgb;
        switch(bgMethod){
            case MAX:
            case MEAN:
                brgb = getBRGB(lbr);
                break;
            case MEAN_RGB:
                double thold = getThold(lbr, topvals);
                // MEAN_RGB skips getBrightest and averages the original RGB values of the pixels
                // above the L threshold.
                double[] res = getMeanRGB((ColorProcessor)img.getProcessor(), lbr, thold);
                brgb = new RGBpixel(res[0],res[1],res[2]);
                break;
            default:
                throw new IllegalArgumentException("Invalid method value");
        }
        return brgb;
    }

    private RGBpixel getBRGB(LBR stack) {
        List<LBRpixel> lbr = new LBRlist(stack, inventBlue).getLBRList();
        RGBpixel brgb;
        switch(bgMethod){
            case MAX:
            case MEAN:
                brgb = getBRGB(lbr);
                break;
            case MEAN_RGB:
                double[][] rgb = stack.getRGBarray();
                double thold = getThold(lbr, topvals);
                double[] pix = getMeanRGB(rgb, lbr, thold);
                brgb = new RGBpixel(pix[0],pix[1],pix[2]);
                break;
            default:
                throw new IllegalArgumentException("Invalid method value");
        }
        return brgb;
    }
    
    public double[][] normalize(ImagePlus img) throws IllegalArgumentException
    {
        double[][] result = null;
        
        // Only packed RGB images are accepted; any other type throws with StrDefs.NOT_RGB.
        if(img.getType() == ImagePlus.COLOR_RGB)
        {
            RGBpixel brgb = getBRGB(img);
            // Gains are the reciprocals of the background components, so a background of (0.8,
            // 0.9, 0.6) gives (1.25, 1.11, 1.67); a zero component gives an infinite gain.
            double[] g = DoubleStream.of(brgb.getPix()).map((e) -> 1/e).toArray();

            switch(correction) {
            case NORM:
                result = new Corrector().corrNorm(img, g);
                break;
            case IGNORE_OUTLIERS:
                // A fixed p of 0.01 is passed on, and Corrector uses it to get per-channel levels
                // from RGBPercentile in place of the channel maxima.
                double p = .01;
                result = new Corrector().corrIgnoreOutliers(img, g, p);
                break;    
            case HUE_ONLY:
                result = new Corrector().corrHueOnly(img, g);
                break;
            case HUE_ONLY_CLIP:
                result = new Corrector().corrHueOnlyClip(img, g);
                break;
            case CLIP:
                result = new Corrector().corrClip(img, g);
                break;
            case PIECEWISE:
                result = new Corrector().corrPiecewise(img, brgb);
                break;
            default:
                throw new IllegalArgumentException("Undefined correction method");
            }
        }
        else
            throw new IllegalArgumentException(StrDefs.NOT_RGB);
        
        return result;
    }

    private ImageStack convertToFloat(double[][] pixArray, int w, int h){
        // Each channel array becomes a w by h FloatProcessor slice, so the stack holds one slice
        // per channel in array order.
        ImageStack stack = new ImageStack(w,h);

        for(int idx = 0; idx < pixArray.length; idx++){
            ImageProcessor ip = new FloatProcessor(w,h,pixArray[idx]);
            stack.addSlice(ip);
        }
        return stack;
    }

    /**
     * Follows the same flow as the ImagePlus form but without a type check; it works on the LBR's
     * channel arrays and wraps the result as a float stack.
     */
    public ImageStack normalize(LBR stack) {
        double[][] result = null;

            RGBpixel brgb = getBRGB(stack);

            double[][] img = stack.getRGBarray();
            double[] g = DoubleStream.of(brgb.getPix()).map((e) -> 1/e).toArray();

            switch(correction) {
                case NORM:
                    result = new Corrector().corrNorm(img, g);
                    break;
                case IGNORE_OUTLIERS:
                    double p = .01;
                    result = new Corrector().corrIgnoreOutliers(img, g, p);
                    break;
                case HUE_ONLY:
                    result = new Corrector().corrHueOnly(img, g);
                    break;
                case HUE_ONLY_CLIP:
                    result = new Corrector().corrHueOnlyClip(img, g);
                    break;
                case CLIP:
                    result = new Corrector().corrClip(img, g);
                    break;
                case PIECEWISE:
                    result = new Corrector().corrPiecewise(img, brgb);
                    break;
                default:
                    break;
            }
            return convertToFloat(result, stack.getWidth(),stack.getHeight());
    }

}
