package ZalteTra.util;

import java.io.File;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Input/output data of one {@link ZalteTra.Key}: path, file pattern and file filter.
 * The previous path is kept, so that the stack read from it can be found again.
 */
public class DataAccess {

    private String path;
    private String oldPath = "";
    private String pattern = "";
    private FileNameExtensionFilter filter = null;

    /**
     * @param path    folder of the data
     * @param pattern pattern which the file names must contain
     */
    public DataAccess(String path, String pattern) {
        this.path = path;
        this.pattern = pattern;
    }

    /**
     * @param file path of a single file
     */
    public DataAccess(String file) {
        this.path = file;
    }

    public String getPath() {
        return path;
    }

    /**
     * Sets the new path and keeps the previous one.
     */
    public void setPath(String path) {
        this.oldPath = this.path;
        this.path = path;
    }

    /**
     * @return the previous path, "" if there is none
     */
    public String getOldPath() {
        return oldPath;
    }

    /**
     * @return the title of the stack read from the previous path (its folder name), "" if there is none
     */
    public String getOldTitle() {
        return new File(oldPath).getName();
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public FileNameExtensionFilter getFilter() {
        return filter;
    }

    public void setFilter(FileNameExtensionFilter filter) {
        this.filter = filter;
    }

    /**
     * @return the extensions of the filter, null if no filter is set
     */
    public String[] getExtensions() {
        return filter != null ? filter.getExtensions() : null;
    }
}
