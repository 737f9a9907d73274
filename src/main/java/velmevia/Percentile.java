/*
 * Finds histogram percentiles: the histogram is accumulated and divided by its total, and the
 * first bin whose cumulative fraction reaches p is the answer.
 */
package velmevia;

import ij.process.ImageProcessor;

import java.util.stream.DoubleStream;

public class Percentile {
    private double[] getCHist(int[] hist){
        double[] cH = new double[hist.length];
        cH[0] = hist[0];
        for (int i = 1; i < hist.length; i++) {
            cH[i] = cH[i - 1] + hist[i];
        }
        double chMax = cH[cH.length - 1];
        cH  = DoubleStream.of(cH).map(x -> x / chMax).toArray();
        return cH;
    }

    /**
     * Example hist {2,2,4,0}: the cumulative counts {2,4,8,8}/8 give {0.25,0.5,1,1}, so p=0.5
     * returns bin 1. An all-zero histogram yields NaN fractions, no bin matches and 0 is returned.
     */
    public int getPercentile(double p, int[] hist) throws IllegalArgumentException {
        double[] cHist = getCHist(hist);
        int result = 0;
        if(p >= 0 && p <= 1) {
            for (int i = 0; i < cHist.length; i++) {
                if (cHist[i] >= p) {
                    result = i;
                    break;
                }
            }
        }else
            throw new IllegalArgumentException("Argument must be between 0D and 1D inclusive");

        return result;
    }

    public double getNormalizedPercentile(double p, int[] hist){
        // Divides by 255, the top bin of an 8-bit histogram.
        return getPercentile(p, hist)/255D;
    }

    public double getNormalizedPercentile(double p, ImageProcessor ip){
        return getNormalizedPercentile(p, ip.getHistogram());
    }
}
