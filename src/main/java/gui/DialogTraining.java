/*
 * Builds the plugin's control window as a separate JDialog and runs either pixel-classifier
 * training or image analysis from it. The mode radio buttons set the mode field and static
 * Parameters flags, retarget the input path pane, retitle the classifier pane, and flip a card
 * panel between the label folder and the output folder. Run leads to actionPerformed. In training
 * it checks the classifier file, the input and label folders and the label image type, then builds
 * a Processor, overlays the ground-truth ROIs and asks for confirmation, and only the Yes button
 * trains. In analysis it builds a Processor and calls analyzer. The processor field is shared with
 * the confirmation listeners, and the Run button stays disabled from the start of training until
 * Cancel or window close re-enables it.
 */
package gui;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import gui.components.ButtonGrp;
import gui.components.PathSelectionPane;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import inputprocessor.Processor;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import weka.core.Instances;

public class DialogTraining extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared with the PathSelectionPanes, which read and store paths and patterns for each Key.
	 */
	private Parameters params;
	private JTextField patternLab = new JTextField();
	private boolean processData = true;
	/**
	 * Set on each Run; gt stays unset in analysis mode.
	 */
	private ImagePlus gt, img;
	private ImageStack[] imgResult;
	private Processor processor;
	private ButtonGrp startinfo;
	private JButton startBtn = new JButton("Run"), saveBtn = new JButton("Save"),
			loadBtn = new JButton("Load"), infoBtn = new JButton("About");
	private JRadioButton btnTraining = new JRadioButton(StrDefs.TRAINING),
                         btnAnalysis = new JRadioButton(StrDefs.ANALYSIS, true);
    /** Running mode, acquired from buttons */
    private RunningMode mode = RunningMode.ANALYSIS;

    /**
     * Verifies that the label image is an 8-bit grayscale image.
     * @return false if the label image has another type
     */
	private boolean verifyLabelFile(Parameters parameters) {
		// The image is read from the label directory and pattern. A type other than GRAY8 shows a
		// warning and returns false, which keeps training from starting.
		boolean result = true;
		String labelPath = parameters.getPath(Key.GT_DIR);
		String labelPattern = parameters.getPattern(Key.GT_DIR);
		ImageReader lblReader = new FileImgReader(new DataAccess(labelPath, labelPattern), true);
		ImagePlus img = lblReader.getImage();
		if (img.getType() != ImagePlus.GRAY8) { // not an 8-bit grayscale image
			JOptionPane.showMessageDialog(null, StrDefs.RGB_GT_WARN, StrDefs.WARNING, JOptionPane.WARNING_MESSAGE);
			result = false;
		}
		return result;
	}

	private void windowToFront(Parameters params) {
		String oldTitle = params.getData(Key.IN_TRAINING).getOldTitle();
		ImagePlus cur = WindowManager.getCurrentImage();
		// The current image's window is preferred; the window titled with the training data's old
		// title is used only when no image is current and that title is non-empty.
		if (cur != null) {
			String t = cur.getTitle();
			WindowManager.toFront((Frame) WindowManager.getWindow(t));
		} else if (!oldTitle.isEmpty()) {
			WindowManager.toFront((Frame) WindowManager.getWindow(oldTitle));
		}
	}

	private void confirm(JButton startBtn) {
		Frame f = null;
		// Non-modal with no owner, so the data overlay can still be inspected while the dialog is
		// open.
		final JDialog dialog = new JDialog(f, "Confirm data", false);
		// Closing the window acts like Cancel, re-enabling Run and cancelling the processor, so
		// the dialog never leaves Run disabled.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				startBtn.setEnabled(true);
				processor.cancel();
				super.windowClosing(e);
			}
		});
		Container cp = dialog.getContentPane();

		cp.setLayout(new BorderLayout());

		JLabel l = new JLabel(StrDefs.CONFIRM_DATA_SEL);
		cp.add(l, BorderLayout.NORTH);

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());

		JButton yes = new JButton(StrDefs.USE_DATA);
		yes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				// mode is read when Yes is pressed, not when the dialog opened.
				if (mode == RunningMode.TRAINING) {
					Instances set = processor.datasetForTraining();
					processor.wekaTrainer(set, startBtn);
				}
			}
		});
		p.add(yes);

		JButton no = new JButton(StrDefs.CANCEL_SEL);
		no.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startBtn.setEnabled(true);
				processor.cancel();
				dialog.dispose();
			}
		});
		p.add(no);
		cp.add(p, BorderLayout.SOUTH);

		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.toFront();
	}

	/**
	 * @return true if the file exists.
     */
	private boolean classCheckExist() {
		// The path is read from params on every call, so a classifier chosen after the dialog
		// opened is checked.
		File cls = new File(params.getPath(Key.CLASSIFIER_NAME));
		return cls.exists();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the Run button registers this dialog as a listener.
		if (e.getSource() == startBtn) {
			if (mode == RunningMode.TRAINING) { // according to mode
                //Check if existing classifier will be overwritten, if in training mode.
				if (classCheckExist() && !Parameters.classifierConfirmed) { // classifier found and not yet confirmed
					ClassifierFile.checkFile(new File(params.getPath(Key.CLASSIFIER_NAME)));
				} else {
					Parameters.classifierConfirmed = true;
				}
                //Check if image directory and ground truth are the same
				if (params.getPath(Key.IN_TRAINING).equals(params.getPath(Key.GT_DIR))
						&& (params.getPattern(Key.GT_DIR).equals(""))) {
					IJ.error(StrDefs.SAME_DIR_ERROR);
				} else {
                    //Start process
					if (Parameters.classifierConfirmed && verifyLabelFile(params)) {
						// Run is disabled before the Processor exists; both cancel paths in
						// confirm enable it again.
						startBtn.setEnabled(false);
						windowToFront(params);
						processor = new Processor(params, mode);
						gt = processor.getGT();
						img = processor.getImg(gt);
						processor.roisToOverlay(gt, img);
						confirm(startBtn);
					}
				}
			} else { // ANALYSIS MODE
				windowToFront(params);
				processor = new Processor(params, mode);
				// Analysis uses no ground truth, so null is passed in place of the GT image.
				img = processor.getImg(null);
				processor.analyzer(startBtn);
			}
		}
	}

	public DialogTraining(Parameters params, RunningMode defaultMode) {
		this.params = params;
		String classifier = StrDefs.CLASSIFIER_READ;
		JDialog trainingPane;
		// The components go into this new dialog, not into the DialogTraining instance itself.
		trainingPane = new JDialog();
		trainingPane.setLayout(
				new MigLayout("wrap 1", // Layout Constraints
						"grow, fill, push", // Column constraints
						"" // Row constraints
				)
		);
		trainingPane.setTitle("ZalteTra");

		{
            //Radio group to select the mode
			ButtonGroup modeSelRadio = new ButtonGroup();
			modeSelRadio.add(btnAnalysis);
			modeSelRadio.add(btnTraining);
            ButtonGrp modeSel = new ButtonGrp();
            modeSel.add(btnAnalysis);
            modeSel.add(btnTraining);
            trainingPane.add(modeSel);
		}
		//File/Folder selection
        Key key = defaultMode == RunningMode.ANALYSIS? Key.IN_ANALYSIS : Key.IN_TRAINING; //TODO Add an extra key for file for analysis!
		// The input path's key follows the starting mode: IN_ANALYSIS for analysis, IN_TRAINING
		// otherwise.
		final PathSelectionPane fileDirSel = new PathSelectionPane(params, StrDefs.INPUT_FOLDER,
                key, "", false);
		trainingPane.add(fileDirSel);

        //TODO Add CSV and other output paths
		final PathSelectionPane classifierSel = new PathSelectionPane(params, classifier,
				Key.CLASSIFIER_NAME, StrDefs.CLASSIFIER_SEL_TOOLTIP, true);
		trainingPane.add(classifierSel);

        //Label folder for training, output folder for analysis
        final CardLayout cards = new CardLayout();
        // The label folder is the first card and the output folder the last, which is why first
        // and last select the training and analysis views.
        final JPanel panels = new JPanel(cards);

        final PathSelectionPane labelDirSel = new PathSelectionPane(params, StrDefs.LABEL_FOLDER,
                Key.GT_DIR, StrDefs.LABEL_PATH_TOOLTIP, false);
        panels.add(labelDirSel);

        final PathSelectionPane resultDirSel = new PathSelectionPane(params, StrDefs.OUTPUT_FOLDER,
                Key.OUTPUT, "File prefix", StrDefs.OUTPUT_PATH_TIP, false);
        panels.add(resultDirSel);
        trainingPane.add(panels);
        if (defaultMode == RunningMode.ANALYSIS) {
            cards.last(panels);
        } else {
            cards.first(panels);
        }

        //The panel with classifier save and load buttons
        {
            ButtonGrp saveload = new ButtonGrp();
            saveload.hSetup(saveBtn, loadBtn);
            trainingPane.add(saveload);
        }


		try {
			// The system look and feel is applied to the whole application after the components
			// exist, so updateComponentTreeUI restyles the tree already built.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(trainingPane); // the components were made with the old look
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		startBtn.setBackground(Color.GREEN);
		startinfo = new ButtonGrp();
		startBtn.addActionListener(this);
		infoBtn.addActionListener(e -> IJ.showMessage("About ZalteTra", "ZalteTra finds pancreatic islets in colour microscope images.\n"
				+ "Training: trains a pixel classifier from images and their GT images.\n"
				+ "Analysis: segments the images with it and shows the histogram of islet diameters."));
		startinfo.vSetup(startBtn, infoBtn);

		trainingPane.add(startinfo);
		trainingPane.pack();
		trainingPane.setVisible(true);

        //New listener for ANALYSIS RADIO BUTTON
		btnAnalysis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
                //TODO Set this through notifying listeners from refactored Parameter class
				mode = RunningMode.ANALYSIS;
                // These static flags are read by code outside this class; analysis turns off both
                // the classifier overwrite check and resizing on read.
                Parameters.classifierOwriteCheck = false;
                Parameters.resizeOnRead = false;
                classifierSel.setTitle(StrDefs.CLASSIFIER_READ);

                File newClasf = new File(params.getPath(Key.CLASSIFIER_NAME));
                File oldClasf = new File(params.getPath(Key.OLD_CLASSIFIER_NAME));

                // If neither classifier exists, only an error is shown, yet the mode, key and card
                // still switch to analysis. Example: new file missing and old file present selects
                // OLD_CLASSIFIER_NAME.
                if(!newClasf.exists() && !oldClasf.exists()) {
                    IJ.error(StrDefs.SEL_EXISTING);
                } else {
                    // Prefer the new classifier if it exists
                    classifierSel.setPath(newClasf.exists()? Key.CLASSIFIER_NAME : Key.OLD_CLASSIFIER_NAME);
                }
                //TODO Mention somewhere what label of training means, in
                // training mode.
                fileDirSel.setKey(Key.IN_ANALYSIS);
                cards.last(panels);
			}
		});

        btnTraining.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mode = RunningMode.TRAINING;
                Parameters.classifierOwriteCheck = true;
                Parameters.resizeOnRead = true;
                fileDirSel.setKey(Key.IN_TRAINING);
                classifierSel.setTitle(StrDefs.CLASSIFIER_WRITE);
                cards.first(panels);
            }
        });
        // doClick runs the training listener so that the mode, flags, input key, classifier title
        // and card all match training. The analysis defaults are already set, since btnAnalysis
        // starts selected and mode starts as ANALYSIS.
        if (defaultMode == RunningMode.TRAINING) btnTraining.doClick(); // the mode, radio button and fields of Training
	}

}
