package gui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import gui.DialogTraining;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Paths and patterns are stored through Parameters and come back at the next start.
 */
public class PathSelectionPaneTest {

	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && child.isShowing()) found.add(type.cast(child));
			if (child instanceof Container) all((Container) child, type, found);
		}
		return found;
	}

	@Test
	public void patternIsStoredOnFocusLostAndPathsComeBackAtNextStart() {
		Parameters params = new Parameters();
		params.setPath(Key.IN_TRAINING, "/images/train");
		params.setPath(Key.IN_ANALYSIS, "/images/new");
		params.setPattern(Key.IN_ANALYSIS, "new");
		PathSelectionPane pane = new PathSelectionPane(params, StrDefs.INPUT_FOLDER, Key.IN_TRAINING, "", false);
		JTextField path = (JTextField) pane.getComponent(1), pattern = (JTextField) pane.getComponent(3);
		assertEquals("/images/train", path.getText());
		pattern.setText("cells");
		pane.patternListener.focusLost(new FocusEvent(pattern, FocusEvent.FOCUS_LOST));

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
		assertEquals("", ClassifierFile.checkFile(new File("missing.model")));
		assertFalse(Parameters.classifierConfirmed);
		File existing = File.createTempFile("classifier", ".model", new File(".").getAbsoluteFile());
		existing.deleteOnExit();
		assertEquals(existing.toString(), ClassifierFile.checkFile(existing));
		assertTrue(Parameters.classifierConfirmed);
	}

	@Test
	public void radioButtonsSwitchInputClassifierTitleAndPanel() throws Exception {
		Parameters params = new Parameters();
		params.setPath(Key.IN_TRAINING, "/images/train");
		new DialogTraining(params, RunningMode.ANALYSIS);
		JDialog dialog = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && "ZalteTra".equals(((JDialog) w).getTitle())) dialog = (JDialog) w;
		}
		Container pane = dialog.getContentPane();
		assertFalse(Parameters.classifierOwriteCheck);
		for (AbstractButton b : all(pane, AbstractButton.class, new ArrayList<>())) {
			if (b.getText().equals(StrDefs.TRAINING)) SwingUtilities.invokeAndWait(b::doClick);
		}
		List<String> labels = new ArrayList<>();
		for (JLabel l : all(pane, JLabel.class, new ArrayList<>())) labels.add(l.getText());
		assertTrue(labels.contains(StrDefs.CLASSIFIER_WRITE));
		assertTrue(labels.contains(StrDefs.LABEL_FOLDER));
		assertFalse(labels.contains(StrDefs.OUTPUT_FOLDER));
		assertEquals("/images/train", all(pane, JTextField.class, new ArrayList<>()).get(0).getText());
		assertTrue(Parameters.classifierOwriteCheck && Parameters.resizeOnRead);
		dialog.dispose();
	}
}
