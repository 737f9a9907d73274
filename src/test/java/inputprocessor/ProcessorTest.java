/*
 * Trains a Weka classifier once, before all tests, on two drawn images and their ground truth. The
 * parameters, training stack, normalised slices and instance set are kept in static fields for the
 * tests that follow. Those tests run Analysis with the saved classifier and check the output
 * files, the overlay and the diameter histogram. Others check reading, GT matching, instance
 * making and error reports on their own. Processor is driven in one order: getGT, getImg and
 * roisToOverlay, then datasetForTraining and wekaTrainer in Training, or getImg(null) and analyzer
 * in Analysis. Background work is awaited by polling a button or the histogram window.
 */
package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.ParticleFilter;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.XChartPanel;

import segmentation.InstanceMaker;
import segmentation.WekaHandler;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Debug;
import weka.core.Instances;

/**
 * Training and Analysis, as DialogTraining joins Processor, on drawn images:
 * red discs are islets, pale discs exocrine tissue, on a light background.
 */
public class ProcessorTest {
	/**
	 * Every folder the tests write lies under this directory in the working folder.
	 */
	private static final File DIR = new File("processor").getAbsoluteFile();
	/**
	 * Written by train() and read back by several tests, the mains test included.
	 */
	private static final File CLASSIFIER = new File("data/classifier-HSV-RF").getAbsoluteFile();
	/**
	 * Islets are red and exocrine discs pale; draw marks them 255 and 127 in the GT, and the
	 * background stays 0.
	 */
	private static final Color ISLET = new Color(170, 40, 50), EXO = new Color(210, 200, 170);
	private static Parameters params;
	private static List<ImagePlus> normalized;
	private static ImagePlus trainingStack;
	private static Instances set;

	/** draws an image (and its GT, when gtDir is given) with discs {x, y, radius} */
	private static ImagePlus draw(File imgDir, File gtDir, String name, int[][] islets, int[][] exo) {
		// At 240 x 240, subsampling during Training gives the 60 x 60 slices checked below.
		ColorProcessor cp = new ColorProcessor(240, 240);
		ByteProcessor gt = new ByteProcessor(240, 240);
		cp.setColor(new Color(232, 228, 220));
		cp.fill();
		// Islets are drawn first, so where discs overlapped the exocrine colour and value would
		// win; the discs drawn in these tests do not overlap.
		for (int[][] discs : new int[][][] {islets, exo}) {
			cp.setColor(discs == islets ? ISLET : EXO);
			gt.setValue(discs == islets ? 255 : 127);
			for (int[] d : discs) {
				// A disc {x, y, r} fills the oval whose bounding box starts at (x - r, y - r) and
				// has side 2r.
				cp.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2], 2 * d[2]);
				gt.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2], 2 * d[2]);
			}
		}
		ImagePlus img = new ImagePlus(name, cp);
		IJ.save(img, new File(imgDir, name + ".png").getPath());
		// The GT file name is the image name followed by _gt.
		if (gtDir != null) IJ.save(new ImagePlus(name, gt), new File(gtDir, name + "_gt.png").getPath());
		return img;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms for up to about two minutes, then fails with "timed out" if the
		// condition still does not hold.
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue("timed out", done.getAsBoolean());
	}

	/** what the call prints: IJ.error prints its message when no ImageJ window is open */
	private static String printed(Callable<?> call) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output goes to the buffer until the call returns or throws; finally restores the real
		// stream either way.
		System.setOut(new PrintStream(out, true));
		try {
			call.call();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	/** Analysis as DialogTraining starts it: the images of imgDir with the classifier model, output into imgDir */
	private static JButton analyse(File imgDir, File model) {
		Parameters p = new Parameters();
		p.setPath(Key.IN_ANALYSIS, imgDir.getPath());
		// An empty pattern matches every image name in the folder.
		p.setPattern(Key.IN_ANALYSIS, "");
		p.setPath(Key.OUTPUT, imgDir.getPath());
		p.setPattern(Key.OUTPUT, "seg_");
		p.setPath(Key.CLASSIFIER_NAME, model.getPath());
		Parameters.resizeOnRead = false;
		Processor processor = new Processor(p, RunningMode.ANALYSIS);
		// The input stack must be read before analyzer starts; Analysis has no GT to pass.
		processor.getImg(null);
		JButton startBtn = new JButton("Run");
		// The returned button lets callers wait for the background analysis, which re-enables the
		// button when it is done.
		processor.analyzer(startBtn);
		return startBtn;
	}

	private static File mkdirs(String name) {
		File dir = new File(DIR, name);
		dir.mkdirs();
		// Files from earlier runs are deleted, so each test sees only the images it draws.
		for (File f : dir.listFiles()) f.delete();
		return dir;
	}

	/** Training: Run, "Use data", as DialogTraining does in Training mode */
	@BeforeClass
	public static void train() throws Exception {
		File imgDir = mkdirs("train"), gtDir = mkdirs("gt");
		CLASSIFIER.getParentFile().mkdirs();
		// A leftover classifier is removed, so the later checks see the one written by this run.
		CLASSIFIER.delete();
		draw(imgDir, gtDir, "img1", new int[][] {{60, 60, 24}, {170, 150, 36}}, new int[][] {{170, 50, 20}, {60, 180, 28}});
		draw(imgDir, gtDir, "img2", new int[][] {{80, 170, 30}, {180, 70, 20}}, new int[][] {{170, 180, 24}, {60, 60, 18}});
		params = new Parameters();
		params.setPath(Key.IN_TRAINING, imgDir.getPath());
		params.setPattern(Key.IN_TRAINING, "");
		params.setPath(Key.GT_DIR, gtDir.getPath());
		params.setPattern(Key.GT_DIR, "");
		params.setPath(Key.CLASSIFIER_NAME, CLASSIFIER.getPath());
		// With subsampling on, the 240-pixel images arrive 60 pixels wide.
		Parameters.resizeOnRead = true; // the Training radio button

		Processor processor = new Processor(params, RunningMode.TRAINING);
		// The GT is read first and handed to getImg, which can then leave out images that have no
		// GT.
		ImagePlus gt = processor.getGT();
		ImagePlus img = trainingStack = processor.getImg(gt);
		processor.roisToOverlay(gt, img);
		assertEquals(2, img.getStackSize());
		assertEquals(60, img.getWidth()); // subsampled by 4
		// Two images, each with two islets and two exocrine discs, give the eight outlines.
		assertEquals(8, img.getOverlay().size()); // 4 islets and 4 exocrine discs outlined
		assertEquals(Color.GREEN, img.getOverlay().get(7).getStrokeColor());

		JButton startBtn = new JButton("Run");
		set = processor.datasetForTraining();
		// One instance per pixel of each 60 x 60 slice: 2 x 3600 = 7200.
		assertEquals(2 * 60 * 60, set.size());
		normalized = processor.getNormalized();
		// wekaTrainer returns at once; the button reads "Training" while the background training
		// runs and "Run" again when it ends.
		processor.wekaTrainer(set, startBtn);
		assertEquals("Training", startBtn.getText());
		await(() -> startBtn.getText().equals("Run"));
	}

	@Test
	public void trainingWritesClassifier() throws Exception {
		AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(CLASSIFIER.getPath());
		// The classifier is loaded from disk, so this checks the saved file and not only an object
		// in memory.
		ImagePlus classes = new WekaHandler(classifier, 60, 60).getSegmentationOfFloatStack(normalized.get(0));
		// Coordinates are in the 60 x 60 frame: (15, 15) times 4 is (60, 60).
		assertEquals(0, classes.getProcessor().getf(15, 15), 0); // ClassI: islet disc at (60, 60) of img1
		assertEquals(255, classes.getProcessor().getf(30, 5), 0); // ClassB (class index x 255): background at (120, 20)
	}

	@Test
	public void trainingAgainOnTheOpenStack() {
		// Making the first Run's stack current lets the Processor reuse it rather than read the
		// folder again, as the identity check below shows.
		WindowManager.setTempCurrentImage(trainingStack); // the stack of the first Run is still open
		Parameters.resizeOnRead = true;
		Processor processor = new Processor(params, RunningMode.TRAINING);
		ImagePlus gt = processor.getGT();
		ImagePlus img = processor.getImg(gt);
		processor.roisToOverlay(gt, img);
		assertTrue(img == trainingStack);
		assertEquals(2 * 60 * 60, processor.datasetForTraining().size());
	}

	@Test
	public void analysisSegmentsAndCountsIslets() throws Exception {
		File imgDir = mkdirs("analysis"), outDir = mkdirs("out");
		draw(imgDir, null, "a", new int[][] {{60, 60, 12}, {160, 150, 21}}, new int[][] {{60, 180, 20}});
		draw(imgDir, null, "b", new int[][] {{70, 70, 21}, {160, 160, 29}}, new int[][] {});
		params.setPath(Key.IN_ANALYSIS, imgDir.getPath());
		params.setPattern(Key.IN_ANALYSIS, "");
		params.setPath(Key.OUTPUT, outDir.getPath());
		params.setPattern(Key.OUTPUT, "seg_");
		Parameters.resizeOnRead = false; // the Analysis radio button
		Parameters.optMagnif = 2;
		Parameters.dXpixNorm = 6; // 3 um a pixel
		// All four islets exceed 20 um: radius 12 gives 2 x 12 x 3 = 72 um, radius 21 gives 126 um
		// and radius 29 gives 174 um.
		Parameters.thrDiam = 20;

		// An old histogram window would satisfy the wait below before this analysis ends.
		closeHistograms();
		JButton startBtn = new JButton("Run");
		Processor processor = new Processor(params, RunningMode.ANALYSIS);
		ImagePlus img = processor.getImg(null);
		assertEquals(2, img.getStackSize());
		processor.analyzer(startBtn);
		// analyzer disables the button at once; it is enabled again only when the work, histogram
		// included, is finished.
		assertTrue(!startBtn.isEnabled());
		await(() -> histogram() != null && startBtn.isEnabled());

		assertTrue(new File(outDir, "seg_a.tif").exists() && new File(outDir, "seg_b.tif").exists());
		// One outline per islet, two in each image; the exocrine disc in image a is not counted.
		assertEquals(4, img.getOverlay().size());
		// equivalent diameters 72, 126, 126 and 174 um
		Number[] counts = histogram().getSeriesMap().get("diameter").getYData().toArray(new Number[0]);
		// In 50 um bins, 72 falls in bin 1, both 126 in bin 2 and 174 in bin 3.
		double[] expected = new double[15];
		expected[1] = 1;
		expected[2] = 2;
		expected[3] = 1;
		double[] actual = new double[15];
		for (int i = 0; i < 15; i++) actual[i] = counts[i].doubleValue();
		assertArrayEquals(expected, actual, 0);
	}

	@Test
	public void trainingReportsAClassifierItCannotSave() throws Exception {
		Parameters p = new Parameters();
		// No folder named missing is created under DIR, so the classifier cannot be written there.
		p.setPath(Key.CLASSIFIER_NAME, new File(DIR, "missing/classifier.model").getPath());
		JButton startBtn = new JButton("Run");
		String out = printed(() -> {
			// Trains on the instance set built in train().
			new Processor(p, RunningMode.TRAINING).wekaTrainer(set, startBtn);
			await(() -> startBtn.getText().equals("Run"));
			return null;
		});
		assertTrue(out, out.contains("Training failed"));
	}

	@Test
	public void trainingSetOnlyWithEveryGTValueKnown() {
		ByteProcessor gt = new ByteProcessor(60, 60);
		// The rest of the GT is 0 (background); the single value 100 is enough for the whole set
		// to be refused, so getInstances gives null.
		gt.set(30, 30, 100); // neither background, exocrine tissue nor islet
		InstanceMaker maker = new InstanceMaker(Collections.singletonList(normalized.get(0)), new ImagePlus("gt", gt));
		maker.execute();
		assertNull(maker.getInstances());
	}

	@Test
	public void imagesWithoutGTAreLeftOut() throws Exception {
		File imgDir = mkdirs("nogt");
		// Name order puts a before img1, so the worker must skip the first image and still read
		// img1.
		draw(imgDir, null, "a", new int[][] {}, new int[][] {}); // comes first, has no GT
		draw(imgDir, null, "img1", new int[][] {}, new int[][] {});
		ImageStack gtStack = new ImageStack(240, 240);
		gtStack.addSlice("img1_gt", new ByteProcessor(240, 240));
		ImageReader reader = new FileImgReader(new DataAccess(imgDir.getPath(), ""), true);
		ImagePlus img = new ImagePlus();
		// The first image is read beforehand and passed in, together with a GT stack that holds
		// only img1_gt.
		ImgReaderWorker worker = new ImgReaderWorker(false, reader, img, reader.getImage(), new ImagePlus("gt", gtStack));
		worker.execute();
		worker.done();
		assertEquals(1, img.getStackSize());
		assertEquals("img1", img.getStack().getSliceLabel(1));
		img.close();
	}

	@Test
	public void readingOnTheEventThreadDoesNotFreeze() throws Exception {
		File imgDir = mkdirs("slowread");
		draw(imgDir, null, "a", new int[][] {}, new int[][] {});
		draw(imgDir, null, "b", new int[][] {}, new int[][] {});
		ImagePlus img = new ImagePlus();
		ImageReader reader = new FileImgReader(new DataAccess(imgDir.getPath(), ""), true) {
			@Override
			public ImagePlus getImage() { // a slow read after the first slice: time for that image to be shown
				// While the first slice is set but not yet shown, the read is held back for up to
				// 1 s, giving the event thread time to show it.
				for (int i = 0; i < 10 && img.getProcessor() != null && img.getWindow() == null; i++) IJ.wait(100);
				return super.getImage();
			}
		};
		ImgReaderWorker worker = new ImgReaderWorker(false, reader, img, reader.getImage());
		CountDownLatch read = new CountDownLatch(1);
		// execute, the polling and done all run in one task on the event thread; the latch is
		// counted down only if done returns there while the reader is still slowed down.
		SwingUtilities.invokeLater(() -> { // as Processor.getImg on the event thread, once the first slice is in
			worker.execute();
			for (int i = 0; i < 1000 && img.getProcessor() == null; i++) IJ.wait(10);
			worker.done();
			read.countDown();
		});
		boolean finished = read.await(20, TimeUnit.SECONDS);
		worker.cancel(true); // ends a freeze, for the tests that follow
		assertTrue("the event thread froze", finished);
		assertEquals(2, img.getStackSize());
		img.close();
	}

	@Test
	public void gtReadInFileOrderWhenNotMatchedByName() throws Exception {
		Parameters p = new Parameters();
		p.setPath(Key.IN_TRAINING, new File(DIR, "train").getPath());
		p.setPattern(Key.IN_TRAINING, "");
		p.setPath(Key.GT_DIR, new File(DIR, "gt").getPath());
		p.setPattern(Key.GT_DIR, "");
		// Reads the gt folder written by train(), which holds two GT files for the two training
		// images.
		GTReader reader = new GTReader(p, false, false);
		reader.execute();
		ImageStack gt = reader.get().getStack();
		assertEquals(2, gt.getSize()); // each GT once
		assertEquals("img1_gt", gt.getSliceLabel(1));
		assertEquals("img2_gt", gt.getSliceLabel(2));

		// This pattern keeps only img1_gt, fewer GT than the two training images, so get throws
		// with the reader's exception as its cause.
		p.setPattern(Key.GT_DIR, "img1"); // one GT for two images
		GTReader oneGT = new GTReader(p, false, false);
		oneGT.execute();
		try {
			oneGT.get();
			fail();
		} catch (ExecutionException e) {
			assertEquals(StrDefs.INCORRECT_LABEL_COUNT, e.getCause().getMessage());
		}
	}

	@Test
	public void analysisReportsAClassifierThatFails() throws Exception {
		File imgDir = mkdirs("badclassifier");
		draw(imgDir, null, "c", new int[][] {{60, 60, 20}}, new int[][] {});
		File corrupt = new File(imgDir, "corrupt.model"), untrained = new File(imgDir, "untrained.model");
		// A text file that is not a serialized classifier; loading it fails, and the failure is
		// printed.
		Files.write(corrupt.toPath(), "not a classifier".getBytes(StandardCharsets.UTF_8));
		// A RandomForest saved without being built: it loads, but the analysis must end with the
		// button enabled and no seg_c.tif written.
		Debug.saveToFile(untrained.getPath(), new RandomForest());

		String out = printed(() -> analyse(imgDir, corrupt));
		assertTrue(out, out.contains("Cannot load the classifier"));
		JButton startBtn = analyse(imgDir, untrained);
		await(startBtn::isEnabled);
		assertFalse(new File(imgDir, "seg_c.tif").exists());
	}

	@Test
	public void analysisWithoutIsletsGivesAnEmptyHistogram() throws Exception {
		File imgDir = mkdirs("noislets");
		// Only an exocrine disc is drawn, so the histogram must still appear, with every bin zero.
		draw(imgDir, null, "d", new int[][] {}, new int[][] {{60, 60, 20}});
		closeHistograms();
		JButton startBtn = analyse(imgDir, CLASSIFIER);
		await(() -> histogram() != null && startBtn.isEnabled());
		for (Number n : histogram().getSeriesMap().get("diameter").getYData()) assertEquals(0, n.doubleValue(), 0);
	}

	@Test
	public void mainsReadClassifierAndImageFromData() throws Exception {
		File imgDir = new File("data/img");
		imgDir.mkdirs();
		ImagePlus img = draw(DIR, null, "main", new int[][] {{120, 120, 30}}, new int[][] {});
		// The drawn image is saved as a JPEG under data/img, where the mains read it. The test
		// passes if both return without throwing.
		IJ.saveAs(img, "jpeg", new File(imgDir, "test_image.jpg").getPath());
		WekaHandler.main(new String[0]);
		ParticleFilter.main(new String[0]);
	}

	private static void closeHistograms() {
		// Disposes every histogram frame, visible or not, so histogram() can only find one opened
		// later.
		for (Frame f : Frame.getFrames()) if ("Histogram".equals(f.getTitle())) f.dispose();
	}

	private static CategoryChart histogram() {
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && "Histogram".equals(f.getTitle())) {
				// The chart panel is the first child of the frame's content pane, and the bins are
				// its "diameter" series.
				return (CategoryChart) ((XChartPanel<?>) ((JFrame) f).getContentPane().getComponent(0)).getChart();
			}
		}
		return null;
	}
}
