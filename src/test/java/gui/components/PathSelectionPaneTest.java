/*
 * Checks that the path and pattern pane stores a pattern through Parameters when its field loses
 * focus. A new Parameters must then see the stored path and pattern, and switching the key must
 * reload both fields. It also checks that ClassifierFile.checkFile accepts only an existing
 * classifier file in Analysis and sets the static confirmation flag to match.
 */
package gui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * Paths and patterns are stored through Parameters and come back at the next start.
 */
public class PathSelectionPaneTest {

	@Test
	public void patternIsStoredOnFocusLostAndPathsComeBackAtNextStart() {
		Parameters params = new Parameters();
		params.setPath(Key.IN_TRAINING, "/images/train");
		params.setPath(Key.IN_ANALYSIS, "/images/new");
		params.setPattern(Key.IN_ANALYSIS, "new");
		PathSelectionPane pane = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, Key.IN_TRAINING, "", false);
		// Children 1 and 3 of the pane are the path field and the pattern field.
		JTextField path = (JTextField) pane.getComponent(1), pattern = (JTextField) pane.getComponent(3);
		assertEquals("/images/train", path.getText());
		pattern.setText("cells");
		// The listener is called directly, so storing the pattern does not depend on real keyboard
		// focus.
		pane.patternListener.focusLost(new FocusEvent(pattern, FocusEvent.FOCUS_LOST));

		// A fresh instance reads back the stored values, as the next plugin start would.
		Parameters next = new Parameters();
		assertEquals("cells", next.getPattern(Key.IN_TRAINING));
		assertEquals("/images/train", next.getPath(Key.IN_TRAINING));
		pane.setKey(Key.IN_ANALYSIS); // the Analysis radio button
		assertEquals("/images/new", path.getText());
		assertEquals("new", pattern.getText());
	}

	@Test
	public void analysisRefusesAMissingClassifier() throws Exception {
		Parameters.classifierOwriteCheck = false; // Analysis
		// A missing file gives "" and leaves the flag false; an existing file gives its path and
		// sets the flag.
		assertEquals("", ClassifierFile.checkFile(new File("missing.model")));
		assertFalse(Parameters.classifierConfirmed);
		// Created in the working folder and deleted when the JVM exits.
		File existing = File.createTempFile("classifier", ".model", new File(".").getAbsoluteFile());
		existing.deleteOnExit();
		assertEquals(existing.toString(), ClassifierFile.checkFile(existing));
		assertTrue(Parameters.classifierConfirmed);
	}
}
