package genex.lib.parameters;

/**
 * Names under which the plugin parameters are stored.
 */
public class ParamDefinitions {
    public static final String PREFS_ROOT = "ZalteTra"; // preferences node of the plugin
    public static final String PROCESS_BY_IMAGE = "PROCESS_BY_IMAGE"; // read image by image instead of a whole stack
    public static final String PATTERN_SUFFIX = "_PATTERN"; // appended to a key to store its file pattern

    /**
     * @deprecated Please use ZalteTra.Key
     */
    @Deprecated
    public enum PatternKey {
    }
}
