package genex.lib.parameters;

import ZalteTra.Key;

import java.io.File;

/**
 * Unify access to get/set parameters (dir, pattern, file, csv) of plugins
 */
public interface ParamStorage {


    String getDir(Key key);

    String getDir(Key key, String init);

    String getFile(Key key);

    /**
     * Provides initial filename if no filename has been stored.
     * @param initName Initial name if no filename is stored!
     */
    String getFile(Key key, String initName);

    @Deprecated
    String getPattern(ParamDefinitions.PatternKey key);

    String getPattern(Key key);

    void setPattern(Key key, String pattern);

    @Deprecated
    void setPattern(ParamDefinitions.PatternKey key, String pattern);

    /**
     * Output dir if set, else the training dir, else an empty string.
     */
    String getCSVDir();

    @Deprecated
    void setCSVDir(String dir);

    void setDir(Key key, String dir);

    /**
     * Implementations return the matching image files sorted by name.
     */
    File[] getDirList(String pattern, String dir);



}
