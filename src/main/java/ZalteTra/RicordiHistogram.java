/*
 * Counts values into fixed-width bins, by default fifteen 50-wide bins starting at 0.
 */
package ZalteTra;

public class RicordiHistogram {

	private final int lowLimit, binWidth, nBins;
	private int[] h;

	/**
	 * Default bin width is 50 um, 
	 * lowlimit = 0, 
	 * nBins = 15
	 */
	public RicordiHistogram() {
		this.binWidth = 50;
		this.lowLimit = 0;
		this.nBins = 15;
		h = new int[nBins];
	}

	public RicordiHistogram(int lowLimit, int binWidth, int nBins) {
		this.lowLimit = lowLimit;
		this.binWidth = binWidth;
		this.nBins = nBins;
		h = new int[nBins];
	}
	
	public int[] getHistogram(double[] data){
		// each call counts into a fresh array
		h = new int[nBins];
		for (int i = 0; i < data.length; i++) {
			// Upper bin edges are inclusive: 50 gives (50-1)/50 = bin 0, and 50.5 rounds up to 51,
			// giving bin 1. Values below the range go to bin 0 and values above it to the last
			// bin.
			int histIndex = Math.max(0, Math.min(((int) Math.ceil(data[i]) - lowLimit - 1) / binWidth, nBins - 1));
			h[histIndex]++; 
		}
		return h;
	}

}
