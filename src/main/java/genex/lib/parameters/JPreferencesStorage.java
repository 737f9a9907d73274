/*
 * Keeps plugin directories, file paths and name patterns in one java.util.prefs node, so the
 * values outlast the session and every instance shares them. Reads fall back to ImageJ's current
 * or home directory, or to an empty string, when nothing is stored. setDir and setCSVDir flush at
 * once, while patterns are only put. getDirList lists and sorts the image files of a directory
 * whose names match a pattern.
 */
package genex.lib.parameters;

import ZalteTra.Key;

import ij.IJ;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * ParamStorage with using JPreferences to store parameters.
 */
public class JPreferencesStorage implements ParamStorage {
    /**
     * Preferences.node returns the same node for the same path, so all instances share one set of
     * entries, each named by a Key's toString.
     */
    Preferences prefs = Preferences.userRoot().node(ParamDefinitions.PREFS_ROOT);



    /**
     * @param key parameter key
     * @return stored directory, or the current or home dir if none is stored
     */
    public String getDir(Key key)
    {
        // The default is computed on every call, even when a value is stored; the home fallback
        // covers a null current directory.
        String dir = IJ.getDirectory("current");
        if (dir == null) {
            dir = IJ.getDirectory("home");
        }
        return prefs.get(key.toString(), dir);
    }

    public String getDir(Key key, String init)
    {
        return prefs.get(key.toString(), init);
    }

    /** returns Output directory, if it has been set, or Training directory.
     * @return dir name or empty, if not found.
     */
    public String getCSVDir() {
        // Example: with OUTPUT unset and IN_TRAINING stored as /data/train, the result is
        // /data/train; with neither stored it is empty.
        String imgDir = prefs.get(Key.OUTPUT.toString(), "");
        if (imgDir.isEmpty()) {
            imgDir = prefs.get(Key.IN_TRAINING.toString(), "");
        }
        return imgDir;

    }

    public void setDir(Key key, String dir)
    {
        // Preferences.put rejects null values, so null is refused up front; a
        // BackingStoreException from flush is only printed, and the value stays in the node.
        if (dir != null)
        {
            prefs.put(key.toString(), dir);
            try {
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else
        {
            throw new IllegalArgumentException("dir must be non-null");
        }
    }

    @Deprecated
    public void setCSVDir(String dir) {
        // A null dir is silently ignored here, unlike in setDir.
        if (dir != null) {
            prefs.put(Key.OUTPUT.toString(), dir);
            try {
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    public File[] getDirList(String pattern, String dir)
    {
        // The pattern enters the regex as is, so its metacharacters keep their regex meaning and
        // the name match is case sensitive, while the suffix test is not: pattern gt matches
        // img_gt.PNG but not img_GT.png.
        FileFilter filter = FileFilterUtils.and(new RegexFileFilter(".*" + pattern + ".*"),
                new SuffixFileFilter(new String[] { ".tif", ".tiff", ".bmp", ".png",
                        ".jpg" }, IOCase.INSENSITIVE));
        File imgDir = new File(dir);
        File[] files = imgDir.listFiles(filter);
        // listFiles gives null only when dir is not a directory or cannot be read; a directory
        // with no matches yields an empty array and no error.
        if (files == null)
        {
            IJ.error("No image files in directory " + dir);
            throw new RuntimeException("Macro canceled");
        }
        Arrays.sort(files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        return files;
    }

    public String getFile(Key key)
    {
        return prefs.get(key.toString(), "");
    }

    /**
     * @param initName Initial name if no filename is stored!
     */
    public String getFile(Key key, String initName)
    {
        String dir = IJ.getDirectory("current");
        if (dir == null) {
            dir = IJ.getDirectory("home");
        }
        // Example: current directory /home/u/ and initName cls.model give the default
        // /home/u/cls.model, used only when nothing is stored for key.
        dir = Paths.get(dir, initName).toString();
        return prefs.get(key.toString(), dir);
    }

    @Deprecated
    public String getPattern(ParamDefinitions.PatternKey key)
    {
        return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
    }

    public String getPattern(Key key) {
        return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
    }

    public void setPattern(Key key, String pattern) {
        // Unlike setDir, no flush follows, so the backing store is updated whenever Preferences
        // syncs.
        prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
    }

    /**
     * @deprecated Please use setPattern(Key key, String pattern)
     */
    @Deprecated
    public void setPattern(ParamDefinitions.PatternKey key, String pattern)
    {
        prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
    }
}
