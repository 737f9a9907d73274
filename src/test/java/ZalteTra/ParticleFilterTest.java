package ZalteTra;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.process.ShortProcessor;

import org.junit.Test;

public class ParticleFilterTest {

	@Test
	public void sixteenBitImageIsBinarizedAndSmallParticlesGo() {
		ShortProcessor sp = new ShortProcessor(200, 200);
		// A value of 1000 does not fit in 8 bits, so the processor must be 16-bit.
		sp.setValue(1000);
		sp.fillOval(35, 35, 30, 30);   // 30 um across
		sp.fillOval(100, 100, 60, 60); // 60 um across
		// 2 um pixels through a 2x magnification: 1 um a pixel, particles under 50 um go
		ResultsTable rt = new ParticleFilter(50, 2, 2).filterParticles(new ImagePlus("seg", sp));
		assertEquals(1, rt.size());
		// The 60 µm disc remains. Its radius is 30, so its area is π·30² ≈ 2827 pixels of 1 µm²,
		// and 150 allows for its jagged edge.
		assertEquals(Math.PI * 30 * 30, rt.getValue("Area", 0), 150);
	}
}
