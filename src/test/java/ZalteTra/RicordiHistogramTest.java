package ZalteTra;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RicordiHistogramTest {

	@Test
	public void diametersFallInto50umBinsUpTo700AndAbove() {
		// The default histogram has 15 bins of 50 µm starting at 0, and the last bin is
		// open-ended.
		RicordiHistogram h = new RicordiHistogram();
		// Bins include their upper edge, so 50 falls in bin 0 and 50.5 in bin 1. Everything above
		// 700 goes to bin 14.
		int[] counts = h.getHistogram(new double[] {0, 50, 50.5, 100, 149.9, 699, 700.2, 5000});
		int[] expected = new int[15];
		expected[0] = 2;  // 0, 50
		expected[1] = 2;  // 50.5, 100
		expected[2] = 1;  // 149.9
		expected[13] = 1; // 699
		expected[14] = 2; // 700.2, 5000
		assertArrayEquals(expected, counts);
		// a second call counts anew
		assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, h.getHistogram(new double[] {75}));
		// below a low limit: the first bin, as above the last bin
		assertArrayEquals(new int[] {2, 0, 1}, new RicordiHistogram(100, 50, 3).getHistogram(new double[] {20, 120, 260}));
	}
}
