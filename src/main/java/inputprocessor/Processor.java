package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Overlay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceMaker;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

/**
 * Class that manages a {@link Processor} instance.
 * It is tied to the configuration parameters and
 * to calling and executing the workers for image loading
 * and GT loading. 
 * Additional workers are called on to train the classifier
 * or to classify the data.
 *
 */
public class Processor {
	private Parameters params;
	private String oldPath;
	private String path;
	private String pattern;
	private String dir;
	private String oldDir;
	private List<String> patternEx = new ArrayList<String>();
	private ImagePlus imgOld;
	private ImagePlus img = null;
	private ImagePlus gt;
	
	private RunningMode mode;
	private int nImages;
	private GTReader gtReader;
	private RoiGetter roiGetter;
	private ImageNormalizerWorker normalizer;
	private ImageReader imgReader;
	
	/**
	 * Reads the input path and pattern for the mode's key: the analysis input in ANALYSIS, the
	 * training input otherwise. The reader and image count are fixed here, so changed paths need a
	 * new Processor.
	 */
	public Processor(Parameters params, RunningMode mode) {
		this.params = params;
		this.mode = mode;
		Key key = (mode == RunningMode.ANALYSIS) ? Key.IN_ANALYSIS : Key.IN_TRAINING;
		DataAccess data = params.getData(key);
		this.oldPath = data.getOldPath();
		this.path = data.getPath();
		this.pattern = data.getPattern();
		// When the GT or output files share the input directory, their pattern is excluded so they
		// are not read as input images.
		if(mode == RunningMode.TRAINING) {
			String gtPath = params.getPath(Key.GT_DIR);
			if(gtPath.equals(this.path)) {
				this.patternEx.add(params.getPattern(Key.GT_DIR));
			}			
		} else {
			String outPath = params.getPath(Key.OUTPUT);
			if(outPath.equals(this.path)) {
				this.patternEx.add(params.getPattern(Key.OUTPUT));
			}	
		}
		
		// The directory's last name is used as the image window title, which is how an already
		// open stack is found again.
		this.dir = new File(path).getName();
		this.oldDir = new File(oldPath).getName();
		imgReader = new FileImgReader(new DataAccess(this.path, this.pattern), null, this.patternEx, true);
		this.nImages = imgReader.getNImages();
	}
	
	/**
	 * Workers are created lazily, so any of them may still be null; cancel(true) interrupts one
	 * that is running.
	 */
	public void cancel() {
		if(normalizer != null) {
			normalizer.cancel(true);
		}
		if(roiGetter != null) {
			roiGetter.cancel(true);
		}
		if(gtReader != null) {
			gtReader.cancel(true);
		}
	}
	
	/**
	 * Compare the current with the new images and indicate whether
	 * new images need to be obtained.
	 * 
	 * @param imgOld {@link ImagePlus} current image
	 * @param imgReader {@link ImageReader} for the incoming images
	 * @param oldDir {@link String} current directory path
	 * @param dir {@link String} new directory path
	 * @return {@code true} if the current and the new images are the same
	 */
	private boolean isEqual(ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir) {
		// Only the directory name and slice count are compared; pixel content is not.
		boolean equals = false;
		int nImagesOld = imgOld.getNSlices();
		if(dir.equals(oldDir) && (nImagesOld == this.nImages) ) {
			equals = true;
		}
		return equals;
	}
	
	/**
	 * Indicate whether new images need to be obtained.
	 * 
	 * @return {@code true} if new images need to be obtained
	 */
	private boolean getNewImage() {
		boolean getNew = true;
		this.imgOld = WindowManager.getCurrentImage();
		// An open window already titled after the directory is checked first; otherwise the window
		// titled with the previous directory is looked up. With neither, a new load is always
		// needed.
		if(this.imgOld != null && imgOld.getTitle().equals(this.dir)) {
			// dir is copied into oldDir so the directory test in isEqual passes and only the slice
			// count decides.
			this.oldDir = this.dir;
			getNew = !isEqual(imgOld, this.imgReader, this.oldDir, this.dir);	
		}
		else {	
			this.imgOld = WindowManager.getImage(this.oldDir);
			if(imgOld != null) {
				getNew = !isEqual(this.imgOld, this.imgReader, this.oldDir, this.dir);		
			}		
		}
		return getNew;
	}
	
	/**
	 * Create a {@link ImgReaderWorker} to load
	 * the current image.
	 * 
	 * @param gt {@link ImagePlus} GT image associated to the sample
	 * @return {@link ImagePlus} image
	 */
	public ImagePlus getImg(ImagePlus gt) {
		if(this.getNewImage()) {
			ImagePlus input = this.imgReader.getImage();
			if(input != null) {
				ImgReaderWorker imgReaderWorker;
				// An existing window is reused and refilled, so its contents and title change in
				// place instead of a second window opening.
				if(this.imgOld != null) {
					this.img = this.imgOld;
				} else {
					this.img = new ImagePlus();
				}

				this.img.setTitle(dir);				
				if(Parameters.gtFromImageName && gt != null) {
					imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, this.imgReader, this.img, input, gt);
				}
				else {
					imgReaderWorker = new ImgReaderWorker(Parameters.resizeOnRead, this.imgReader, this.img, input);
				}
				imgReaderWorker.execute();
				imgReaderWorker.done();
				this.img.show();
			}			
		} else {
			this.img = imgOld;
		}
		// Normalization starts in the background only in training; getNormalized and
		// datasetForTraining depend on it.
		if(this.mode == RunningMode.TRAINING && this.img != null) {
			this.normalizer = new ImageNormalizerWorker(img);
			this.normalizer.execute();
		}
		return img;			
	}	

	/**
	 * {@link SwingWorker} to load the {@link AbstractClassifier}
	 * from a previous saved model
	 *
	 */
	private class ClassifierLoader extends SwingWorker<AbstractClassifier, Void> {
		private String filename;
		private AbstractClassifier classifier;
		
		public ClassifierLoader(String filename) {
			this.filename = filename;
		}
		
		@Override
		protected AbstractClassifier doInBackground() throws Exception {
			// A name ending in ".gz" is read through gzip, matching how saveClassifier writes it.
			File file = new File(this.filename);
			try (InputStream is = new FileInputStream(file);
					ObjectInputStream objectInputStream = new ObjectInputStream(file.getName().endsWith(".gz") ? new GZIPInputStream(is) : is)) {
				return (AbstractClassifier) objectInputStream.readObject();
			}
		}	
		
		@Override
		protected void done() {
			// get() waits for doInBackground, so a direct call blocks until loading ends. On
			// failure the stack trace is printed and classifier stays null.
			try {
				this.classifier = this.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}
		
		protected AbstractClassifier getClassifier() {
			// execute() then done() makes loading synchronous for the caller; SwingWorker later
			// calls done() on the event thread again, setting the same value.
			execute();
			done();
			return this.classifier;
		}
	}
	
	/**
	 * Call the {@link AnalyzerWorker}
	 * 
	 * @param startBtn {@link JButton}, the start/stop button
	 * of the user interface
	 */
	public void analyzer(JButton startBtn) {
		AbstractClassifier classifier = new ClassifierLoader(params.getPath(Key.CLASSIFIER_NAME)).getClassifier();
		if (classifier == null) { // missing or not a classifier: the reason is printed by the loader
			IJ.error("Cannot load the classifier " + params.getPath(Key.CLASSIFIER_NAME));
			return;
		}
		// Uses the image set by the last getImg; before that call it is null.
		AnalyzerWorker worker = new AnalyzerWorker(this.img, classifier, startBtn, params.getData(Key.OUTPUT));
		worker.execute();
	}
	
	/**
	 * {@link SwingWorker} to train the classifier
	 * starting from the training dataset.
	 *
	 */
	private class WekaTraining extends SwingWorker<Void, Void> {
		private String filename;
		private Instances set;
		private AbstractClassifier classifier;
		private JButton startBtn;		

		public WekaTraining(Instances set, AbstractClassifier method, String filename, JButton startBtn) {
			this.set = set;
			this.filename = filename;
			this.classifier = method;
			this.startBtn = startBtn;
			// The constructor runs on the caller's thread, so it should be built on the event
			// thread.
			startBtn.setText("Training");
		}
		
		private void saveClassifier(String filename) throws Exception {
			IJ.log("Saving model to file...");

			File sFile = new File(filename);
			try (OutputStream os = new FileOutputStream(sFile);
					ObjectOutputStream objectOutputStream = new ObjectOutputStream(sFile.getName().endsWith(".gz") ? new GZIPOutputStream(os) : os)) {
				objectOutputStream.writeObject(classifier);
			}
		}
		
		@Override
		protected Void doInBackground() throws Exception {
			this.classifier.buildClassifier(this.set);
			saveClassifier(this.filename);				
			return null;
		}
		
		@Override
		public void done() {
			try {
				this.get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				// getCause gives the exception thrown while building or saving, not the
				// ExecutionException wrapper.
				IJ.error("Training failed: " + e.getCause());
			}	
			// The button is restored whether training succeeded or failed.
			this.startBtn.setText("Run");
			this.startBtn.setEnabled(true);		

		}	
	}

	/**
	 * @return {@link List} of {@link ImagePlus} normalized training
	 * patches
	 */
	public List<ImagePlus> getNormalized() {
		// Only valid after getImg in TRAINING mode; otherwise normalizer is null.
		return this.normalizer.getResult();
	}
	
	/**
	 * Call the {@link GTReader} to obtain
	 * the matrix containing the class annotations
	 * for each pixel.
	 * 
	 @return {@link ImagePlus} GT image
	 */
	public ImagePlus getGT() {
		this.gtReader = new GTReader(this.params, true);
		this.gtReader.execute();
		// The GT kept here is the one paired with the normalized images in datasetForTraining.
		this.gt = this.gtReader.getGT();
		this.gtReader.done();
		return this.gt;
	}
	
	/**
	 * Call the {@link RoiGetter} to obtain the ROIs
	 * to be displayed on both training and validation sets.
	 * 
	 * @param gt {@link ImagePlus} GT image
	 * @param img {@link ImagePlus} image
	 * */
	public void roisToOverlay(ImagePlus gt, ImagePlus img) {
		Overlay overlay = new Overlay();
		// The overlay is attached before it is filled, so the ROIs the worker adds show on this
		// image. RoiGetter.done() waits for the worker to finish.
		img.setOverlay(overlay);
		this.roiGetter = new RoiGetter(gt, overlay);
		this.roiGetter.execute();
		this.roiGetter.done();
	}
	
	/**
	 * Call the {@link InstanceMaker} to create an object of type
	 * {@link Instances} used as training dataset.
	 * 
	 * @return {@link Instances} dataset
	 */
	public Instances datasetForTraining() {
		this.normalizer.done(); // wait for all the images
		List<ImagePlus> image = this.normalizer.getResult();
		InstanceMaker instanceMaker = new InstanceMaker(image, this.gt);
		instanceMaker.execute();
		return instanceMaker.getInstances();
	}
	
	 /**
	  * Create an instace of {@link WekaTraining} to
	  * train the {@link AbstractClassifier}
	  * 
	  * @param set {@link Instances} object
	  * @param startBtn {@link JButton}, the start/stop button
	  * of the user interface
	  */
	public void wekaTrainer(Instances set, JButton startBtn) {
		// A RandomForest with default options is always trained; the model is written to the
		// classifier path that analyzer later reads.
		AbstractClassifier classifier = new RandomForest();
		WekaTraining trainer = new WekaTraining(set, classifier, this.params.getPath(Key.CLASSIFIER_NAME), startBtn);
		trainer.execute();
	}		
}
