package ZalteTra.colorcorrector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.util.LBR;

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
				double light = 1 - 0.4 * x / 120;
				boolean islet = Math.hypot(x - 60, y - 60) < 8;
				int r = (int) ((islet ? 170 : 190) * light), g = (int) ((islet ? 40 : 205) * light), b = (int) ((islet ? 60 : 240) * light);
				cp.set(x, y, (r << 16) | (g << 8) | b);
			}
		}
		LBR lbr = new ParaboloidCorrector(20, true, true).correct(new LBR(cp, true, false));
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
}
