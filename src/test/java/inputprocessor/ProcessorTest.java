package inputprocessor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.ParticleFilter;
import ZalteTra.RunningMode;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.XChartPanel;

import segmentation.WekaHandler;

import weka.classifiers.AbstractClassifier;
import weka.core.Debug;
import weka.core.Instances;

/**
 * Training and Analysis, as DialogTraining joins Processor, on drawn images:
 * red discs are islets, pale discs exocrine tissue, on a light background.
 */
public class ProcessorTest {
	private static final File DIR = new File("processor").getAbsoluteFile();
	private static final File CLASSIFIER = new File("data/classifier-HSV-RF").getAbsoluteFile();
	private static final Color ISLET = new Color(170, 40, 50), EXO = new Color(210, 200, 170);
	private static Parameters params;
	private static List<ImagePlus> normalized;
	private static ImagePlus trainingStack;

	/** draws an image (and its GT, when gtDir is given) with discs {x, y, radius} */
	private static ImagePlus draw(File imgDir, File gtDir, String name, int[][] islets, int[][] exo) {
		ColorProcessor cp = new ColorProcessor(240, 240);
		ByteProcessor gt = new ByteProcessor(240, 240);
		cp.setColor(new Color(232, 228, 220));
		cp.fill();
		for (int[][] discs : new int[][][] {islets, exo}) {
			cp.setColor(discs == islets ? ISLET : EXO);
			gt.setValue(discs == islets ? 255 : 127);
			for (int[] d : discs) {
				cp.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2], 2 * d[2]);
				gt.fillOval(d[0] - d[2], d[1] - d[2], 2 * d[2], 2 * d[2]);
			}
		}
		ImagePlus img = new ImagePlus(name, cp);
		IJ.save(img, new File(imgDir, name + ".png").getPath());
		if (gtDir != null) IJ.save(new ImagePlus(name, gt), new File(gtDir, name + "_gt.png").getPath());
		return img;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue("timed out", done.getAsBoolean());
	}

	private static File mkdirs(String name) {
		File dir = new File(DIR, name);
		dir.mkdirs();
		for (File f : dir.listFiles()) f.delete();
		return dir;
	}

	/** Training: Run, "Use data", as DialogTraining does in Training mode */
	@BeforeClass
	public static void train() throws Exception {
		File imgDir = mkdirs("train"), gtDir = mkdirs("gt");
		CLASSIFIER.getParentFile().mkdirs();
		CLASSIFIER.delete();
		draw(imgDir, gtDir, "img1", new int[][] {{60, 60, 24}, {170, 150, 36}}, new int[][] {{170, 50, 20}, {60, 180, 28}});
		draw(imgDir, gtDir, "img2", new int[][] {{80, 170, 30}, {180, 70, 20}}, new int[][] {{170, 180, 24}, {60, 60, 18}});
		params = new Parameters();
		params.setPath(Key.IN_TRAINING, imgDir.getPath());
		params.setPattern(Key.IN_TRAINING, "");
		params.setPath(Key.GT_DIR, gtDir.getPath());
		params.setPattern(Key.GT_DIR, "");
		params.setPath(Key.CLASSIFIER_NAME, CLASSIFIER.getPath());
		Parameters.resizeOnRead = true; // the Training radio button

		Processor processor = new Processor(params, RunningMode.TRAINING);
		ImagePlus gt = processor.getGT();
		ImagePlus img = trainingStack = processor.getImg(gt);
		processor.roisToOverlay(gt, img);
		assertEquals(2, img.getStackSize());
		assertEquals(60, img.getWidth()); // subsampled by 4
		assertEquals(8, img.getOverlay().size()); // 4 islets and 4 exocrine discs outlined
		assertEquals(Color.GREEN, img.getOverlay().get(7).getStrokeColor());

		JButton startBtn = new JButton("Run");
		Instances set = processor.datasetForTraining();
		assertEquals(2 * 60 * 60, set.size());
		normalized = processor.getNormalized();
		processor.wekaTrainer(set, startBtn);
		assertEquals("Training", startBtn.getText());
		await(() -> startBtn.getText().equals("Run"));
	}

	@Test
	public void trainingWritesClassifier() throws Exception {
		AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(CLASSIFIER.getPath());
		ImagePlus classes = new WekaHandler(classifier, 60, 60).getSegmentationOfFloatStack(normalized.get(0));
		assertEquals(0, classes.getProcessor().getf(15, 15), 0); // ClassI: islet disc at (60, 60) of img1
		assertEquals(255, classes.getProcessor().getf(30, 5), 0); // ClassB (class index x 255): background at (120, 20)
	}

	@Test
	public void trainingAgainOnTheOpenStack() {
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
		Parameters.thrDiam = 20;

		JButton startBtn = new JButton("Run");
		Processor processor = new Processor(params, RunningMode.ANALYSIS);
		ImagePlus img = processor.getImg(null);
		assertEquals(2, img.getStackSize());
		processor.analyzer(startBtn);
		assertTrue(!startBtn.isEnabled());
		await(() -> histogram() != null && startBtn.isEnabled());

		assertTrue(new File(outDir, "seg_a.tif").exists() && new File(outDir, "seg_b.tif").exists());
		assertEquals(4, img.getOverlay().size());
		// equivalent diameters 72, 126, 126 and 174 um
		Number[] counts = histogram().getSeriesMap().get("diameter").getYData().toArray(new Number[0]);
		double[] expected = new double[15];
		expected[1] = 1;
		expected[2] = 2;
		expected[3] = 1;
		double[] actual = new double[15];
		for (int i = 0; i < 15; i++) actual[i] = counts[i].doubleValue();
		assertArrayEquals(expected, actual, 0);
	}

	@Test
	public void mainsReadClassifierAndImageFromData() throws Exception {
		File imgDir = new File("data/img");
		imgDir.mkdirs();
		ImagePlus img = draw(DIR, null, "main", new int[][] {{120, 120, 30}}, new int[][] {});
		IJ.saveAs(img, "jpeg", new File(imgDir, "test_image.jpg").getPath());
		WekaHandler.main(new String[0]);
		ParticleFilter.main(new String[0]);
	}

	private static CategoryChart histogram() {
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && "Histogram".equals(f.getTitle())) {
				return (CategoryChart) ((XChartPanel<?>) ((JFrame) f).getContentPane().getComponent(0)).getChart();
			}
		}
		return null;
	}
}
