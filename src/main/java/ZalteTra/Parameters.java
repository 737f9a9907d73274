package ZalteTra;

import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamStorage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Intermediate layer to manage all the input parameters
 */
public class Parameters {
    public Map<Key, DataAccess> map = new HashMap<>();
    ParamStorage storage = new JPreferencesStorage(); // Preferences storage
    public static String imageParameters = "inicamera.txt";
    public static boolean
        training = false
        ,resizeOnRead = false
        ; // scale the image at reading
    /**
     * toInt gives 0 to 2, not the grey values that gtMap uses for the same classes.
     */
    public static enum GT { // GT
         ISL (0)
        ,BG (1)
        ,EXO (2);

        private int value;

        GT(int val){
            value = val;
        }
        public int toInt(){
            return value;
        }
    }
    
    /**
     * BG gets no colour, so looking it up returns null.
     */
    public static Map<GT, Color> gtColor = new HashMap<GT, Color>(); // colors for displaying the segmentation outlines

    /**
     * A BidiMap keeps both sides unique: each grey value maps to one class and each class maps
     * back to one value.
     */
    public static BidiMap<Integer, GT> gtMap = new DualHashBidiMap<>(); // bimap between grey values and gt class
    // Override the default settings:
    public static int xSSampling = 4, ySSampling = 4; // subsample the grid?
    public static boolean inventBlue = true; // add a "blue" value to the attributes for the color images?
    public static boolean bgPresmoothing = true; // smooth the background?
    public static boolean lightBackground = true; // is background light in the color images?
    public static boolean showNormalized = false; // display normalized images for the color images?
    public static boolean showOverlay = true; // overlay probabilities on the actual images?
    public static boolean classifierOwriteCheck = false; // ask if the user wants to overwrite classifer
    public static boolean classifierConfirmed = false;
    public static boolean gtFromImageName = true; // gtFromImageName
    
    // Background preprocessing params
    public static double bgRadius = 80d / Parameters.xSSampling; // bg radius after subsampling
    public static double minVal = 0.2; // limits used for background normalization
    public static double topvals = 0.1; // limits used for background normalization
    
    
    public static int nBins = 100; // nBins for hHistograms in "perpic" normalization
    public static ColorCorrector.BGPixMethod bgMethod = ColorCorrector.BGPixMethod.MAX; //background estimation method
    
    // Parameters for the loaded image
    public static float
        optMagnif = 1 // Optical magnification
        ,dXpixNorm = 1 // Pixel width, µm (in the middle plane )
        ,thrDiam = 0   // Diameter threshold
    ;

    private Map<Key, DataAccess> fileData = new HashMap<>();
    
    /**
     * Loads the parameters from the settings.
     */
    //@TODO Parameters must be a singleton
    public Parameters() {
        String trainImgPath = storage.getDir(Key.IN_TRAINING);
        String trainImgPattern = storage.getPattern(Key.IN_TRAINING);
        String analImgPath = storage.getDir(Key.IN_ANALYSIS);
        String analImgPattern = storage.getPattern(Key.IN_ANALYSIS);
        String outdir = storage.getDir(Key.OUTPUT);
        String outprefix = storage.getPattern(Key.OUTPUT);
        String labeldir = storage.getDir(Key.GT_DIR);
        String labelpattern = storage.getPattern(Key.GT_DIR);
        // "classifier.model" is used when nothing is stored for the key.
        String classiffile = storage.getFile(Key.CLASSIFIER_NAME, "classifier.model");
        String old_classiffile = storage.getFile(Key.OLD_CLASSIFIER_NAME, "classifier.model");

        // Every Key gets an entry here, so the getters and setters below always find one.
        fileData.put(Key.IN_TRAINING, new DataAccess(trainImgPath, trainImgPattern));
        fileData.put(Key.IN_ANALYSIS, new DataAccess(analImgPath, analImgPattern));
        fileData.put(Key.GT_DIR, new DataAccess(labeldir, labelpattern));
        fileData.put(Key.OUTPUT, new DataAccess(outdir, outprefix));
        fileData.put(Key.CLASSIFIER_NAME, new DataAccess(classiffile));
        fileData.put(Key.OLD_CLASSIFIER_NAME, new DataAccess(old_classiffile));

        gtMap.put(0, GT.BG);
        gtMap.put(255, GT.ISL);
        gtMap.put(127, GT.EXO);
        
        gtColor.put(GT.EXO, Color.BLUE);
        gtColor.put(GT.ISL, Color.GREEN);
    }
    
    public String getPath(Key key){
        return fileData.get(key).getPath();
    }
   
    /**
     * Updates the in-memory entry and also persists the directory to preferences; setPattern does
     * the same for the pattern.
     */
    public void setPath(Key key, String value){
        fileData.get(key).setPath(value);
        storage.setDir(key, value);
    }

    public DataAccess getData(Key key){
        return fileData.get(key);
    }
    
    public String getPattern(Key key){
        return fileData.get(key).getPattern();
    }
    
    public void setFilter(Key key, FileNameExtensionFilter filter){
        fileData.get(key).setFilter(filter);
    }
    
    public FileFilter getFilter(Key key){
        return fileData.get(key).getFilter();
    }

    
    public void setPattern(Key key, String value){
        fileData.get(key).setPattern(value);
        storage.setPattern(key, value);

    }
}
