/*
 * Builds synthetic RGB images and checks the colour pipeline. ParaboloidCorrector flattens uneven
 * lighting in an LBR image, then ColorCorrector.normalize turns the background colour neutral
 * while islets stay red. The other tests check where the background colour is sampled, that black
 * stays black under hue-only correction through both normalize entry points, and the L, B, R
 * slices of LBRlist.
 */
package ZalteTra.colorcorrector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import org.junit.Test;

/**
 * Background and colour normalisation as the Training and Analysis workers do it.
 */
public class ColorCorrectorTest {

	@Test
	public void unevenTintedBackgroundBecomesNeutralAndIsletsStayRed() {
		// bluish background that darkens from left to right, a red islet in the middle
		ColorProcessor cp = new ColorProcessor(120, 120);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 120; x++) {
				// Brightness falls linearly from 1 at x = 0 to about 0.6 at x = 119, so the raw
				// background differs by about 1.66 times between the two probed columns.
				double light = 1 - 0.4 * x / 120;
				boolean islet = Math.hypot(x - 60, y - 60) < 8;
				int r = (int) ((islet ? 170 : 190) * light), g = (int) ((islet ? 40 : 205) * light), b = (int) ((islet ? 60 : 240) * light);
				cp.set(x, y, (r << 16) | (g << 8) | b);
			}
		}
		LBR lbr = new ParaboloidCorrector(20, true, true).correct(new LBR(cp, true, false));
		// Slice 0 holds L and the pixel index is y * 120 + x, so the probes are (5, 10) and (115,
		// 10), both far from the islet.
		float[] l = (float[]) lbr.getSlice(0).getPixels(1);
		assertEquals(1, l[10 * 120 + 5], 0.05);   // background luminance is 1 at both sides
		assertEquals(1, l[10 * 120 + 115], 0.05);

		ImageStack rgb = new ColorCorrector().normalize(lbr);
		for (int i : new int[] {10 * 120 + 5, 10 * 120 + 115}) {
			float r = rgb.getProcessor(1).getf(i), g = rgb.getProcessor(2).getf(i), b = rgb.getProcessor(3).getf(i);
			assertEquals(r, g, 0.05); // was 190, 205, 240
			assertEquals(r, b, 0.05);
		}
		int c = 60 * 120 + 60;
		assertTrue(rgb.getProcessor(1).getf(c) > 2 * rgb.getProcessor(2).getf(c));
		assertTrue(rgb.getProcessor(1).getf(c) > 2 * rgb.getProcessor(3).getf(c));
	}

	/** 80% pink tissue (19, 12, 14) x 8..10, 20% bluish background (20, 21, 24) x 9..10 on the left, one black pixel */
	private static ColorProcessor tissue() {
		ColorProcessor cp = new ColorProcessor(100, 100);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				int[] c = x < 20 ? new int[] {20, 21, 24} : new int[] {19, 12, 14};
				int k = x < 20 ? 9 + y % 2 : 8 + y % 3;
				cp.set(x, y, (c[0] * k << 16) | (c[1] * k << 8) | c[2] * k);
			}
		}
		cp.set(99, 99, 0);
		return cp;
	}

	@Test
	public void backgroundColourIsTakenFromTheBrightestTenth() {
		ImageStack rgb = new ColorCorrector().normalize(new LBR(tissue(), true, false));
		// x = 5 lies in the left strip and y = 11 is odd, so k = 10 and L = 650, above any tissue
		// pixel (at most 45 x 10 = 450). There are 20 x 50 = 1000 such pixels, one tenth of 10000,
		// so the brightest tenth is this background alone.
		int bg = 11 * 100 + 5; // (20, 21, 24) x 10
		float r = rgb.getProcessor(1).getf(bg), g = rgb.getProcessor(2).getf(bg), b = rgb.getProcessor(3).getf(bg);
		assertEquals(g, r, 0.05);
		assertEquals(g, b, 0.05);
	}

	@Test
	public void hueCorrectionKeepsBlackPixelsBlack() {
		ColorCorrector hueOnly = new ColorCorrector(0.1, 100, ColorCorrector.BGPixMethod.MAX, ColorCorrector.CorrectionMethod.HUE_ONLY, true);
		double[][] fromImage = hueOnly.normalize(new ImagePlus("", tissue()));
		ImageStack fromLBR = hueOnly.normalize(new LBR(tissue(), true, false));
		for (int ch = 0; ch < 3; ch++) {
			// normalize(ImagePlus) gives one flat array per channel indexed y * width + x, and
			// normalize(LBR) gives three float slices. The black pixel has L = 0, so its ratios
			// have no defined value, yet both paths must give 0.
			assertEquals(0, fromImage[ch][99 * 100 + 99], 0);
			assertEquals(0, fromLBR.getProcessor(ch + 1).getf(99, 99), 0);
		}
	}

	@Test
	public void lbrListGivesItsChannelsAsFloatSlices() {
		ImageStack lbr = new LBRlist(tissue(), true).getLBRStack();
		// Same probe as above: L = 200 + 210 + 240 = 650, B = 240 / 650 = 24 / 65, R = 200 / 650 =
		// 20 / 65.
		assertEquals(20 * 10 + 21 * 10 + 24 * 10, lbr.getProcessor(1).getf(5, 11), 1e-3);
		assertEquals(24 / 65.0, lbr.getProcessor(2).getf(5, 11), 1e-6);
		assertEquals(20 / 65.0, lbr.getProcessor(3).getf(5, 11), 1e-6);
	}
}
