/*
 * Checks that subsampling a ground-truth label image by 4 crops a centred region, shrinks it
 * without inventing new grey values, and keeps an 8-bit result.
 */
package inputprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

import org.junit.Test;

public class StackUtilsTest {

	@Test
	public void subsamplingKeepsGTLabelsExact() {
		// 10 x 9 GT: background on the left, a fine 127/255 checkerboard that interpolation would blur
		ByteProcessor gt = new ByteProcessor(10, 9);
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 9; y++) gt.set(x, y, x < 5 ? 0 : (x + y) % 2 == 0 ? 127 : 255);
		}
		ImagePlus img = new ImagePlus("gt", gt);
		Roi area = ResizeUtils.getSubsamplingRoi(img, 4, 4);
		// Width 10 loses 2 columns, one on each side; height 9 loses one row, taken from the
		// bottom.
		assertEquals(new Rectangle(1, 0, 8, 8), area.getBounds()); // multiple of 4, centred
		Rectangle dims = ResizeUtils.getDims(img, true);
		assertEquals(new Rectangle(2, 2), dims);

		ImageProcessor ip = new StackUtils(area, true, dims.width, dims.height).resize(img);
		assertEquals(ImagePlus.GRAY8, new ImagePlus("", ip).getType());
		assertEquals(2, ip.getWidth());
		for (byte v : (byte[]) ip.getPixels()) {
			// Java bytes are signed, so label 255 reads as -1 and needs the cast.
			assertTrue(v == 0 || v == 127 || v == (byte) 255);
		}
		assertEquals(0, ip.get(0, 0));
	}
}
