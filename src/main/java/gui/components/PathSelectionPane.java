package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class PathSelectionPane extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	private final int dirFieldWidth = 30;
	
	private boolean getPath = true; //false: get filename
	
	private Parameters params;
	private JTextField pathField;
	private JTextField patternField;
	private String titleStr;
	private JLabel title;
	private Key key;
	
	/**
	 * Adds filters for image files to the chooser
	 * @param chooser File chooser to which the image file filters are added
	 */
	private void setImageFileFilter(JFileChooser chooser) {
		FileFilter filter;
		
		filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("PNG file", "png");
		chooser.addChoosableFileFilter(filter);
	}
	
	/**
	 * Create an object of the class. Add a path select box to the panel.
	 * @param params Common parameter object
	 * @param titleStr Title of the JPanel
	 * @param key Enumerated datatype indicating the type of data accessed with the object
	 * @param pathToolTip Text to be displayed as tool tip when hovering over the text field
	 * @param fileSel true: Get file name; false: Get path
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pathToolTip, boolean fileSel) {
		this(params, titleStr, key, "Pattern", pathToolTip, fileSel);
	}
	
	/**
	 * Create an object of the class. Add a path select box to the panel.
	 * @param params Common parameter object
	 * @param titleStr Title of the JPanel
	 * @param key Enumerated datatype indicating the type of data accessed with the object
	 * @param pattern Label text of the file pattern field
	 * @param pathTiptext Text to be displayed as tool tip when hovering over the text field
	 * @param fileSel true: Get file name; false: Get path
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext, boolean fileSel) {
		this.params = params;
		this.titleStr = titleStr;
		this.key = key;
		// The strings are compared by reference, so only the StrDefs constant objects themselves
		// switch this pane to file mode.
		if ((titleStr == StrDefs.CLASSIFIER_WRITE) ||
				(titleStr == StrDefs.CLASSIFIER_READ)) {
			this.getPath = false;
		}
		this.setLayout(new MigLayout("", "[][grow, fill]"));
		
		pathField = new JTextField(dirFieldWidth);
		pathField.setToolTipText(pathTiptext);
		
		// fileListener opens a files-only chooser; pathListener also accepts directories and
		// reduces a chosen file to its folder.
		if (fileSel) {
			pathField.addMouseListener(fileListener);
		} else {
			pathField.addMouseListener(pathListener);
		}
		fileSelectSetup(pathField, key);

		title = new JLabel(titleStr);
		
		this.add(title, "growx, span 2, push, wrap");
		this.add(pathField, "span 2, growx, push, wrap");
		
		// The pattern field exists only in path mode, so setKey needs a pane built with fileSel
		// false.
		if (!fileSel) {
			JLabel patternLabel = new JLabel(pattern);
			this.add(patternLabel, "");
			patternField = new JTextField();
			patternField.setText(params.getPattern(key));
			patternField.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
			// Edits to the pattern reach params only when the field loses focus.
			textFocusSetup(patternField, patternListener, key);
			this.add(patternField, "growx, span, push, wrap");
		}
	}
	
	/**
	 * Sets the key member variable and updates path and pattern fields from params
	 * @param key Enumerated datatype indicating the type of data accessed with the object
	 */
	public void setKey(Key key) {
		this.key = key;
		fileSelectSetup(pathField, key);
		// In file mode patternField is null here.
		String text = params.getPattern(key);
		patternField.setText(text);
	}
	
	/**
	 * Sets the text of the title label
	 * @param titleStr New Title string
	 */
	public void setTitle(String titleStr) {
		title.setText(titleStr);
	}
	
	/**
	 * Updates the path field with the path stored in params for the given key
	 * @param key Enumerated datatype indicating the type of data accessed with the object
	 */
	public void setPath(Key key) {
		fileSelectSetup(pathField, key);
	}

	/**
	 * Open a file chooser dialog. Get file or directory from user, according to getPath argument.
	 * Set either text field and params accordingly.
	 * @param e Mouse event
	 * @param getPath true: Get directory; false: Get file
	 */
	private void click(MouseEvent e, boolean getPath) {
		boolean cancelled = false;
		try {    
			// This changes the look and feel for the whole application. If it fails, the error is
			// only printed and the chooser opens in the current look.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		}
		JFileChooser chooser = new JFileChooser();
		File pfile = new File(pathField.getText());
		// The chooser starts in the field's directory or, for a file, its parent. A bare name has
		// no parent, and null makes the chooser open the user's default directory.
		if (pfile.exists() && pfile.isDirectory()) {
			chooser.setCurrentDirectory(pfile);
		} else {
			chooser.setCurrentDirectory(pfile.getParentFile()); //might be null
		}
		chooser.setDialogTitle(titleStr);
		
	    setImageFileFilter(chooser);
	    // The image filters stay selectable, but all files are shown first.
	    chooser.setAcceptAllFileFilterUsed(true);
	    chooser.setFileFilter(chooser.getAcceptAllFileFilter());
	    
		if (getPath) {
		    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else {
		    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		
		JTextField src = (JTextField)e.getSource();
		String path = "";
		// The dialog reopens until a non-empty path is chosen or the user cancels. ERROR_OPTION
		// and an empty result from checkFile both lead to another round.
		while (path.isEmpty() && !cancelled) {
			int chooserOutput = chooser.showOpenDialog(chooser);
			if (chooserOutput == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				if (getPath) {
					if (file.isFile()) {
						// For example, choosing /data/a.tif in path mode stores /data.
						path = file.getParent();
					} else {
						path = file.toString();
					}
				} else {
					path = ClassifierFile.checkFile(file);
				}
				if (!path.isEmpty()) {
					
					// The previous text is taken before it is overwritten so that a classifier
					// change can record the earlier name.
					String oldPath = src.getText();
					
					src.setText(path);
					
					params.setPath(key, path);
					
					// ImageJ's own open dialogs follow, using either the directory or the chosen
					// file's parent.
					OpenDialog.setDefaultDirectory(getPath ? path : new File(path).getParent()); //Update standard dialogs
					
					// Only the classifier name keeps its previous value, which is stored under
					// OLD_CLASSIFIER_NAME.
					if (key == Key.CLASSIFIER_NAME) {
						params.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
					}
					
				}
			} else if (chooserOutput == JFileChooser.CANCEL_OPTION) {
				cancelled = true;
			} //JFileChooser.ERROR_OPTION
		}
	}
	
	/**
	 * MouseAdapter for path fields
	 * Open file dialog to select path when clicked on invoking component
	 * Assumed component uses the text contained for starting path, 
	 */
	public MouseInputAdapter pathListener = new MouseInputAdapter() {
		    public void mouseClicked(MouseEvent e) {
		    	click(e, true);
			}
	};
	
	/**
	 * FocusAdapter for pattern fields
	 * Set params accordingly when focus lost from text input field
	 */
	public FocusAdapter patternListener = new FocusAdapter() {
	    public void focusLost(FocusEvent e) {
	    	JTextField src = (JTextField)e.getSource();
	    	String text = src.getText();
	    	// The pattern is stored under the key that is current when focus is lost, so after
	    	// setKey it goes to the new key.
	    	params.setPattern(key, text);
	    }
	};
	
	/**
	 * Set listener for text fields
	 * @param obj Component for which the listener is added 
	 * @param listener Listener to add to object
	 * @param key Indicates key of the data accessed with the component
	 */
	private void textFocusSetup(JTextField obj, FocusListener listener, Key key) {
		obj.addFocusListener(listener);
	}
	
	/**
	 * MouseAdapter for file change
	 * Open file dialog to select file when clicked on invoking component
	 * Assumed component uses the text contained for starting path, 
	 */
	public MouseInputAdapter fileListener = new MouseInputAdapter() {
	    public void mouseClicked(MouseEvent e) {
	    	click(e, false);
		}
	};
		
	/**
	 * Set the text of the field to the path stored in params
	 * @param obj Component whose text is set
	 * @param key Enumerated datatype indicating the type of data accessed with the object
	 */
	private void fileSelectSetup(JTextField obj, Key key) {
		// This replaces any text the user has typed but not stored.
		obj.setText(params.getPath(key));
	}
}
