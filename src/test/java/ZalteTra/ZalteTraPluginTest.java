/*
 * Runs the plugin entry point against a calibration file written into the working folder, then
 * checks the three static calibration values in Parameters and which window is open by its title.
 * A well-formed file must set magnification, pixel width and diameter threshold and open the main
 * dialog. A malformed or incomplete file must leave the preset values untouched and show an error
 * window.
 */
package ZalteTra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Plugins > ZalteTra: the camera calibration from inicamera.txt in the working folder, then the dialog.
 */
public class ZalteTraPluginTest {
	/**
	 * Resolved against the working folder, so the test writes the same file the plugin reads
	 * through the same relative name.
	 */
	private static final File INI = new File(Parameters.imageParameters).getAbsoluteFile();

	/**
	 * Only Frame and Dialog carry a title; any other window gives null and never matches.
	 */
	private static boolean shown(String title) {
		for (Window w : Window.getWindows()) {
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
			if (w.isVisible() && title.equals(t)) return true;
		}
		return false;
	}

	@Test
	public void startLoadsCalibrationAndOpensDialog() throws Exception {
		Files.write(INI.toPath(), "magnification=10;\npixel width um=6.45;\ndiameter threshold um=50;\n".getBytes(StandardCharsets.UTF_8));
		new ZalteTraPlugin().run("");
		assertEquals(10f, Parameters.optMagnif, 0);
		assertEquals(6.45f, Parameters.dXpixNorm, 0);
		assertEquals(50f, Parameters.thrDiam, 0);
		assertTrue(shown("ZalteTra"));
	}

	@Test
	public void wrongFormatShowsErrorAndKeepsDefaults() throws Exception {
		for (String ini : new String[] {"magnification: ten\n", "magnification=1;\n"}) { // a wrong line, missing lines
			// Disposing every window first keeps an ERROR window from the previous pass from
			// satisfying the check below.
			for (Window w : Window.getWindows()) w.dispose();
			Parameters.optMagnif = 1;
			Parameters.dXpixNorm = 1;
			Parameters.thrDiam = 0;
			Files.write(INI.toPath(), ini.getBytes(StandardCharsets.UTF_8));
			new ZalteTraPlugin().run("");
			assertEquals(1f, Parameters.optMagnif, 0);
			assertEquals(1f, Parameters.dXpixNorm, 0);
			assertEquals(0f, Parameters.thrDiam, 0);
			assertTrue(shown("ERROR"));
		}
	}
}
