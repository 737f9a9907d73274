/*
 * Computes, for each channel, the value that only a fraction p of the channel's samples lie above,
 * from histograms or from raw double arrays.
 */
package velmevia;

import ij.process.ImageProcessor;

import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

public class RGBPercentile {
    public double[] getRGBpercentile(ImageProcessor[] rgb, double p){
        double[] result = new double[rgb.length];
        Percentile pctile =new Percentile();
        for(int i = 0; i< rgb.length; i++){
            int[] h = rgb[i].getHistogram();
            result[i] = pctile.getPercentile(1 - p, h);
        }

        return result;
    }

    public double[] getRGBpercentile(double[][] rgb, double p){
        int nChan = 3;
        // StatUtils.percentile accepts only levels in (0,100], so a p of 1 or more falls back to
        // the minimum.
        return IntStream.range(0,nChan).mapToDouble(i ->
            p < 1 ? StatUtils.percentile(rgb[i], 100 * (1 - p)) : StatUtils.min(rgb[i])
        ).toArray();
    }

}
