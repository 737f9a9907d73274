package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import genex.lib.parameters.ParamDefinitions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.lang3.StringUtils;

/**
 * The class {@code FileImgReader} represents an image reader for multiple images from a input folder.
 *
 */
public class FileImgReader implements ImageReader {

    private int imgIdx = 0;
    final Preferences prefs = Preferences.userRoot().node(ParamDefinitions.PREFS_ROOT);
    /**
     * This preference only sets the field's initial value. Both constructors overwrite it with
     * their argument.
     */
    private boolean getByImage = prefs.getBoolean(ParamDefinitions.PROCESS_BY_IMAGE, true);
    private String[] extensions;
    private String dir; // parent dir
    private List<String> pattIn = new ArrayList<>(); // patterns which a file/folder must match to be accepted
    private List<String> pattEx = new ArrayList<>(); // patterns which a file/folder must not match to be accepted
    private boolean isRGB = false;
    private File[] files = null; // dir listing array of the files in parent dir
    private ImagePlus image = null;

    public FileImgReader(DataAccess key, boolean getByImage) {
        this.dir = key.getPath();
        String pattern = key.getPattern();
        if (pattern != "") {
            this.pattIn.add(pattern);
        }

        this.extensions = key.getExtensions();
        this.getByImage = getByImage;
    }

    /**
     * Constructor of the FileImgReader class.
     *
     * @param key       the DataAccess key
     * @param pattIn    patterns which a file/folder must match to be used as an input
     * @param pattEx    patterns which a file/folder must not match to be used
     * @param getByImage set true to get image by image or false for whole stack per cell
     */
    public FileImgReader(DataAccess key, List<String> pattIn, List<String> pattEx, boolean getByImage) {
        this(key, getByImage);
        if (pattEx != null) {
            // The exclude list is stored as given. Include patterns are appended after the key's
            // own pattern.
            this.pattEx = pattEx;
        }
        if (pattIn != null) {
            this.pattIn.addAll(pattIn);
        }


    }

    /**
     * Check for matching input criteria.
     *
     * @param input   the name of the input file/dir
     * @param pattern  String List containing criteria
     * @return true if the input matches any pattern in the list or the list is empty
     */
    private static boolean containsStr(String input, List<String> pattern) {
        // An empty list matches every name, so having no include patterns accepts everything.
        boolean result = false;
        if (!pattern.isEmpty()) {
            for (String str : pattern) {
                if (input.contains(str)) {
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * filter definition to apply in the directory stream filter
     */
    DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
        @Override
        public boolean accept(Path entry) throws IOException {
            // Without configured extensions a default set is used. Suffixes and patterns are
            // compared against the lower-cased file name, so only lower-case entries can match.
            String[] suffixes = extensions != null ? extensions : new String[]{"jpg", "tif", "tiff", "png"};
            String filename = entry.getFileName().toString().toLowerCase();

            // The isEmpty test is needed because containsStr returns true for an empty list, which
            // would otherwise exclude every file.
            if (containsStr(filename, pattIn) && (pattEx.isEmpty() || !containsStr(filename, pattEx))) {
                for (String suffix : suffixes) {
                    if (filename.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Set filters to all files in the image folder
     *
     * @return file array
     */
    public File[] getDirList() {
        Path path = Paths.get(dir);
        List<File> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(path, filter)) {
            for (Path entry : ds) {
                files.add(entry.toFile());
            }
        } catch (IOException e) {
            // If the listing fails, the error is printed and the files collected so far are
            // returned, possibly none.
            e.printStackTrace();
        }

        File[] result = files.toArray(new File[files.size()]);
        // The directory stream gives no defined order. Sorting by name, ignoring case, makes
        // indices repeatable between listings.
        Arrays.sort(result, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        return result;
    }

    /**
     * get the name of the directory from a given path
     *
     * @param dir the folder path or file path string
     * @return the folder name
     */
    private String getDirName(String dir) {
        File path = new File(dir);
        // For a file path the name of its parent folder is returned.
        File result = path.isFile() ? path.getParentFile() : path;
        return result.getName();
    }

    /**
     * Find a file in the list of files and return its index or -1.
     *
     * @param fname the file name to find
     * @return the index within the file list or -1 if no match was found.
     */
    private int getImgIdx(String fname) {
        // A null name keeps the current index. Otherwise the index is -1 when nothing matches,
        // which getStack treats as no more images. Extensions are ignored, and the first match in
        // sorted order wins.
        int fileIdx = imgIdx;
        if (fname != null) {
            fileIdx = -1;
            if (files == null) {
                getFiles();
            }
            if (files != null) {
                String fnameNoExt = FilenameUtils.removeExtension(fname);
                for (int idx = 0; idx < files.length; idx++) {
                    if (fnameNoExt.equals(FilenameUtils.removeExtension(files[idx].getName()))) {
                        fileIdx = idx;
                        break;
                    }
                }
            }
        }
        return fileIdx;
    }


    /**
     * Find a file in the list of files by the substring and return its index or -1.
     *
     * @param fname the file substring to find
     * @return the index within the file list or -1 if no match was found.
     */
    private int getImgIdxSubstr(String fname) {
        int fileIdx = imgIdx;
        if (fname != null) {
            fileIdx = -1;
            if (files == null) {
                getFiles();
            }
            if (files != null) {
                String fnameNoExt = FilenameUtils.removeExtension(fname);
                for (int idx = 0; idx < files.length; idx++) {
                    // Substring variant: the first file whose base name contains the given base
                    // name.
                    if (FilenameUtils.removeExtension(files[idx].getName()).contains(fnameNoExt)) {
                        fileIdx = idx;
                        break;
                    }
                }
            }
        }
        return fileIdx;
    }

    /**
     * Get the file array for the given directory. After the last file was read, the directory is listed again and
     * the file array is replaced if it contains more files.
     */
    private void getFiles() {
        // The folder is listed again only once every file has been read (imgIdx == files.length).
        // The new listing replaces the old one only if it is longer, so files added during
        // processing are picked up but removals and renames are not.
        if (files == null) {
            files = getDirList();
        } else {
            if (imgIdx == files.length) { // check for new files since the last file was read
                File[] filesNew = getDirList();
                if (files.length < filesNew.length) {
                    files = filesNew;
                }
            }
        }
    }

    /**
     * Open a file or whole directory stack.
     *
     * @return An ImagePlus object for an image or stack for getByImage = false
     */
    private ImagePlus getStack() {
        getFiles();
        String dirName = getDirName(dir);
        Opener opener = new Opener();
        // An index past the end, or -1, returns null to signal that no image is left.
        if (imgIdx < files.length && imgIdx > -1) {

            String path = files[imgIdx].getPath();
            ImagePlus img = opener.openImage(path);
            if (img == null) { // the opener can't decode it: skip it
                imgIdx++;
                return getStack();
            }
            ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());
            stack.addSlice(img.getProcessor());

            // By image, each call returns one file labelled with its base name and advances the
            // index by one. Otherwise every file from imgIdx to the end goes into one stack named
            // after the folder, and imgIdx ends at files.length, so the next call triggers a new
            // listing.
            if (getByImage) {
                String fn = FilenameUtils.getBaseName(files[imgIdx].toString());
                stack.setSliceLabel(fn, 1);
                image = new ImagePlus(fn, stack);
                imgIdx++;
            } else {
                // first file was already read in "img"
                for (int idx = imgIdx + 1; idx < files.length; idx++) {
                    img = opener.openImage(files[idx].getPath());
                    stack.addSlice(img.getProcessor());
                }
                image = new ImagePlus(dirName, stack);
                ImageStack is = image.getStack();
                int nFiles = files.length - imgIdx;
                // start at first slice
                for (int idx = 0; idx < nFiles; idx++) { // iterate over all files and add slice names
                    // files[imgIdx] moves along with imgIdx, so slice idx+1 gets the name of the
                    // file it was read from.
                    String fn = FilenameUtils.getBaseName(files[imgIdx].toString());
                    is.setSliceLabel(fn, idx + 1);
                    imgIdx++;
                }
            }
        } else {
            image = null;
        }


        return image;
    }

    @Override
    public ImagePlus getImage() {
        // An empty name keeps the current index and reads the next file in order.
        return getImage("");
    }

    @Override
    public ImagePlus getImage(String filename) {
        if (StringUtils.isNotBlank(filename)) {
            imgIdx = getImgIdx(filename);
        }
        return getStack();
    }

    public ImagePlus getImageSubstr(String filename) {
        if (StringUtils.isNotBlank(filename)) {
            imgIdx = getImgIdxSubstr(filename);
        }
        return getStack();
    }

    /**
     * This only sets the index. The next getImage call reads that file.
     */
    @Override public void setImageName(String filename, DataAccess channel) {
        if (!filename.isEmpty()) {
            imgIdx = getImgIdx(filename);
        }
    }

    @Override
    public String getSetName() {
        File path = new File(dir);
        return path.getName();
    }

    @Override
    public boolean isRGB() {
        return isRGB;
    }

    @Override
    public void reset() {
        imgIdx = 0;
    }

    @Override
    public int getNImages() {
        // The folder is listed afresh each time, apart from the cached array, so the count can
        // include files getStack has not listed yet.
        File[] files = getDirList();
        return files.length;
    }

    @Override
    public void setIndex(int idx) {
        // The index is not range-checked. An index outside the file list makes getStack return
        // null.
        imgIdx = idx;
    }
}
