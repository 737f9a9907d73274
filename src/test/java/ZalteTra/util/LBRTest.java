/*
 * Checks that packed RGB pixels converted to LBR and back come out exactly equal, through both the
 * slice and the image accessors. It also checks that the array form scales each channel to 0..1 by
 * dividing by 255, and that an all-zero blue channel is filled from green when that is asked for.
 */
package ZalteTra.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.stream.IntStream;

import org.junit.Test;

public class LBRTest {

	private static ColorProcessor image(int... rgb) {
		return new ColorProcessor(rgb.length, 1, rgb.clone());
	}

	private static int[] rgb(ImageProcessor ip) {
		// Masks off the top byte, so only the 24 colour bits are compared.
		return IntStream.of((int[]) ip.getPixels()).map(v -> v & 0xFFFFFF).toArray();
	}

	@Test
	public void rgbComesBackFromLBR() {
		ColorProcessor cp = image(0xC8283C, 0xE6E1DC, 0x0A141E, 0xFF00FF);
		LBR lbr = new LBR(cp, true, true); // blue is there: nothing is invented
		assertArrayEquals(rgb(cp), rgb(lbr.getRGBSlice()));
		double[][] rgb = lbr.getRGBarray(); // channels 0..1 of the first pixel 0xC8283C
		assertEquals(0xC8 / 255.0, rgb[0][0], 1e-6);
		assertEquals(0x28 / 255.0, rgb[1][0], 1e-6);
		assertEquals(0x3C / 255.0, rgb[2][0], 1e-6);
	}

	@Test
	public void rgbComesBackFromUnnormalizedLBR() {
		ColorProcessor cp = image(0xC8283C, 0xE6E1DC, 0x0A141E);
		assertArrayEquals(rgb(cp), rgb(new LBR(new ImagePlus("", cp), true).getRGBimg().getProcessor()));
	}

	@Test
	public void missingBlueIsInventedFromGreen() {
		ColorProcessor cp = image(0xC82800, 0xE6E100, 0x0A1400);
		ImagePlus rgb = new LBR(new ImagePlus("", cp), true, true).getRGBimg();
		// Each blue byte becomes a copy of the green byte: 0xC82800 gives 0xC82828.
		assertArrayEquals(new int[] {0xC82828, 0xE6E1E1, 0x0A1414}, rgb(rgb.getProcessor()));
	}
}
