package intuitive.ide.borland;

/**
 * The strings of the plug-ins' resources. The bootstraps read these static fields by name
 * through reflection.
 */
public class PluginStrings {

    public static final String PROGRESS_TRACKER_MENU     = "Progress Tracker";
    public static final char   PROGRESS_TRACKER_MNEMONIC = 'P';
    public static final String PROGRESS_TRACKER_DESC     = "Starts the Progress Tracker";

}
