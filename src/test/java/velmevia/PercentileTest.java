/*
 * Checks histogram percentiles: the chosen bin is the first where the running count reaches the
 * fraction, and fractions above one are rejected.
 */
package velmevia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PercentileTest {

	@Test
	public void percentileIsFirstBinReachingTheFraction() {
		int[] hist = new int[256];
		hist[10] = 50;
		hist[20] = 40;
		hist[255] = 10;
		Percentile p = new Percentile();
		assertEquals(10, p.getPercentile(0.5, hist));
		// Of 100 counts, 51 are first reached at bin 20, where the running total is 90.
		assertEquals(20, p.getPercentile(0.51, hist));
		assertEquals(255, p.getPercentile(0.95, hist));
		assertEquals(20 / 255.0, p.getNormalizedPercentile(0.9, hist), 1e-12);
	}

	@Test(expected = IllegalArgumentException.class)
	public void fractionOutsideZeroToOneIsRefused() {
		new Percentile().getPercentile(1.5, new int[] {1, 2});
	}
}
