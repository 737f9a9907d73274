/*
 * Opens the main dialog with preset Parameters and inspects its showing Swing components by type
 * and text. One test checks that Training, whether clicked or given at opening, switches the
 * labels, the input path and two static Parameters flags. The other checks that a colour ground
 * truth is refused with a warning before any image is read, and that Run is usable again
 * afterwards.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ColorProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DialogTrainingTest {

	/**
	 * Walks the whole component tree depth first. Only components currently showing are collected,
	 * so widgets hidden in the current mode are left out.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && child.isShowing()) found.add(type.cast(child));
			if (child instanceof Container) all((Container) child, type, found);
		}
		return found;
	}

	/**
	 * Returns the first showing button with exactly this text, or null when none matches.
	 */
	private static AbstractButton button(Container pane, String text) {
		for (AbstractButton b : all(pane, AbstractButton.class, new ArrayList<>())) {
			if (b.getText().equals(text)) return b;
		}
		return null;
	}

	/** opens the dialog in the given mode */
	private static Container open(Parameters params, RunningMode mode) {
		new DialogTraining(params, mode);
		// If several visible dialogs carry this title, the last one listed is used.
		JDialog dialog = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isVisible() && "ZalteTra".equals(((JDialog) w).getTitle())) dialog = (JDialog) w;
		}
		return dialog.getContentPane();
	}

	/** opens the dialog and clicks the Training radio button */
	private static Container openInTraining(Parameters params) throws Exception {
		Container pane = open(params, RunningMode.ANALYSIS);
		// invokeAndWait returns only after the click handlers have run on the event thread, so the
		// pane is already switched when it is inspected.
		SwingUtilities.invokeAndWait(button(pane, StrDefs.TRAINING)::doClick);
		return pane;
	}

	@Test
	public void radioButtonsSwitchInputClassifierTitleAndPanel() throws Exception {
		Parameters params = new Parameters();
		params.setPath(Key.IN_TRAINING, "/images/train");
		for (boolean click : new boolean[] {true, false}) { // Training clicked, or the dialog opened in Training
			// Both flags are reset to their Analysis values on every pass, so the assertion at the
			// end shows that entering Training sets them.
			Parameters.classifierOwriteCheck = Parameters.resizeOnRead = false; // as in Analysis
			Container pane = click ? openInTraining(params) : open(params, RunningMode.TRAINING);
			assertTrue(button(pane, StrDefs.TRAINING).isSelected());
			List<String> labels = new ArrayList<>();
			for (JLabel l : all(pane, JLabel.class, new ArrayList<>())) labels.add(l.getText());
			assertTrue(labels.contains(StrDefs.CLASSIFIER_WRITE));
			assertTrue(labels.contains(StrDefs.LABEL_FOLDER));
			assertFalse(labels.contains(StrDefs.OUTPUT_FOLDER));
			// The first showing text field is the input path, and it must show the IN_TRAINING
			// path set above.
			assertEquals("/images/train", all(pane, JTextField.class, new ArrayList<>()).get(0).getText());
			assertTrue(Parameters.classifierOwriteCheck && Parameters.resizeOnRead);
		}
	}

	@Test
	public void colourGTIsRefusedBeforeTraining() throws Exception {
		File dir = new File("rgbgt").getAbsoluteFile();
		dir.mkdirs();
		IJ.save(new ImagePlus("img", new ColorProcessor(8, 8)), new File(dir, "img.png").getPath());
		// Both the image and its _gt file are colour images, which a Training run must refuse.
		IJ.save(new ImagePlus("img", new ColorProcessor(8, 8)), new File(dir, "img_gt.png").getPath());
		Parameters params = new Parameters();
		params.setPath(Key.IN_TRAINING, dir.getPath());
		params.setPath(Key.GT_DIR, dir.getPath());
		params.setPattern(Key.GT_DIR, "_gt");
		params.setPath(Key.CLASSIFIER_NAME, new File(dir, "new.model").getPath());
		Container pane = openInTraining(params);
		int images = WindowManager.getImageCount();
		AbstractButton run = button(pane, "Run");
		// The click is posted without waiting, so the test thread stays free to find and close the
		// warning while the click is handled.
		SwingUtilities.invokeLater(run::doClick);

		Dialog warning = null;
		// Polls every 100 ms, for about 10 s at most, for a visible dialog with the warning title.
		for (int i = 0; i < 100 && warning == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isVisible() && w instanceof Dialog && StrDefs.WARNING.equals(((Dialog) w).getTitle())) warning = (Dialog) w;
			}
		}
		List<String> text = new ArrayList<>();
		for (JLabel l : all(warning, JLabel.class, new ArrayList<>())) text.add(l.getText());
		assertTrue(text.contains(StrDefs.RGB_GT_WARN));
		SwingUtilities.invokeAndWait(warning::dispose);
		// An empty task queued after the dispose runs only once the events queued before it are
		// handled, so the button state read next is final.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(run.isEnabled());
		// The count of open images is unchanged, so the refusal came before any image was read.
		assertEquals(images, WindowManager.getImageCount()); // nothing was read
	}
}
