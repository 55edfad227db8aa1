/*
 * Registers a code-coverage optimizer with the IDE and keeps the optimizer's implementation in a
 * separate class loader over the tool's own jars. The static initialiser builds that loader from
 * an install directory given by a system property and loads the native snapshot library. The
 * constructor then loads and instantiates the real optimizer, registers the snapshot file type and
 * its viewer, and adds a Tools menu action for the progress tracker. Every optimizer method
 * forwards to the loaded delegate, with a null or false fallback if the delegate could not be
 * created. Menu strings and the action class are fetched by reflection through the same loader and
 * cached in static fields.
 */
package intuitive.ide.borland.jb10;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.optimize.AbstractOptimizer;
import com.borland.jbuilder.optimize.OptimizeJavaProcessTracker;
import com.borland.jbuilder.optimize.SnapshotNode;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.ide.NodeViewerFactory;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyPageFactory;
import com.borland.primetime.runtime.OptimizerCallBack;
import com.borland.primetime.runtime.RuntimeManager;

import intuitive.ide.base.OptItClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class CCoverageBootstrap extends AbstractOptimizer {
    /**
     * Platform flags come from case-insensitive substring matches on os.name; they choose the
     * native library file name in getNativeLibName and the format of the launch command.
     */
    final static String OS_NAME = System.getProperty("os.name");
    final static boolean WIN32 = OS_NAME.toLowerCase().indexOf("windows") != -1;
    final static boolean LINUX = OS_NAME.toLowerCase().indexOf("linux") != -1;
    final static boolean SOLARIS = OS_NAME.toLowerCase().indexOf("sunos") != -1;
    final static boolean MAC = OS_NAME.toLowerCase().indexOf("mac os") != -1;

    private final static int CCOVERAGE_ID = 2;
    private final static String PTRACKER_ACTION_ID = "LaunchProgressTracker";
    private final static int PTRACKER_ACTION_VERSION = 1;
    private final static String PTRACKER_ICON_NAME = "pt.gif";
    private final static String PTRACKER_EXE_NAME = "ProgressTracker";

    /**
     * Delegate loaded through classLoader; it stays null when loading or instantiating it fails,
     * and every forwarding method checks for that.
     */
    AbstractOptimizer optimizer = null;

    static ClassLoader classLoader;
    /**
     * Install directory of the tool; the jar paths, the native library, the icon and the progress
     * tracker command are all built from it.
     */
    static String ccDir = System.getProperty("borland.optimizeit.tool2.path");

    /**
     * Both fields start null, are filled lazily on first use and are then reused across calls.
     */
    private static Class pluginStringsClass;
    private static Constructor optimizeitActionConstructor;

    static {
        // A missing directory only produces a message; initialisation goes on regardless.
        if (ccDir == null)
            System.err.println(
                "Optimizeit Code Coverage could not find the directory where it was installed.\n"
                + "Please perform the integration with JBuilder from Optimizeit again.");

        String optitJar = ccDir + File.separatorChar + "lib" + File.separatorChar + "optit.jar";
        String localeJar = ccDir + File.separatorChar + "lib" + File.separatorChar + "locale.jar";
        // Classes this loader is asked for that its parent cannot supply are read from these two
        // jars, in that order.
        classLoader = new OptItClassLoader(new String[] {optitJar, localeJar});

        String nativeLibPath = System.getProperty("borland.optimizeit.tool2.path");
        if (WIN32 && nativeLibPath != null)
            nativeLibPath = nativeLibPath.replace('/', '\\');
        // The library is looked for first directly in the install directory and then in its lib
        // subdirectory; on Windows the directory's slashes are turned into backslashes beforehand.
        // If both loads fail, only a message is printed.
        String libPath = nativeLibPath + File.separatorChar + getNativeLibName("ccsnapshot");
        try {
            System.load(libPath);
        } catch (UnsatisfiedLinkError err) {
            libPath = nativeLibPath + File.separatorChar + "lib" + File.separatorChar + getNativeLibName("ccsnapshot");
            try {
                System.load(libPath);
            } catch (UnsatisfiedLinkError err1) {
                System.out.println("Optimizeit Error: Failed to load " + libPath);
            }
        }

        pluginStringsClass = null;
        optimizeitActionConstructor = null;
    }

    /**
     * Each failure below prints an error and returns early, which leaves the later registrations
     * undone; if the delegate itself cannot be built, optimizer stays null and the forwarding
     * methods fall back to their defaults.
     */
    public CCoverageBootstrap() {
        Class ccoverageClass = null;
        try {
            ccoverageClass = classLoader.loadClass("intuitive.ide.borland.jb8.CCoverageProcess");
        } catch (ClassNotFoundException cnfe) {
            System.err.println("" + cnfe);
            return;
        }
        // OptItClassLoader.findClass returns null when a class file cannot be read, so loadClass
        // can yield null here.
        if (ccoverageClass == null) {
            System.err.println("Optimizeit Error: failed to find CCoverage class");
            return;
        }

        try {
            optimizer = (AbstractOptimizer) ccoverageClass.newInstance();
        } catch (InstantiationException ie) {
            System.err.println("Optimizeit Error:");
            System.err.println("" + ie);
            return;
        } catch (IllegalAccessException iae) {
            System.err.println("Optimizeit Error:");
            System.err.println("" + iae);
            return;
        }

        // Register the .snp snapshot file node type
        FileNode.registerFileNodeClass("snp", 
                                       SnapshotNode.DESCRIPTION, 
                                       SnapshotNode.class,
                                       SnapshotNode.ICON);
        
        // Like the delegate, the viewer factory class is loaded by name through classLoader and
        // used only through the host's NodeViewerFactory interface.
        Class ccoverageSnapshotViewerFactoryClass = null;
        try {
            ccoverageSnapshotViewerFactoryClass = classLoader.loadClass(
            "intuitive.ide.borland.jb10.CCoverageSnapshotViewerFactory");
        } catch (ClassNotFoundException cnfe) {
            System.err.println("" + cnfe);
            return;
        }
        if (ccoverageSnapshotViewerFactoryClass == null) {
            System.err.println("Optimizeit Error: failed to find CCoverageSnapshotViewerFactory class");
            return;
        }
        
        NodeViewerFactory snapshotViewerFactory = null;
        try {
            snapshotViewerFactory = (NodeViewerFactory) ccoverageSnapshotViewerFactoryClass.newInstance();
        } catch (InstantiationException ie) {
            System.err.println("Optimizeit Error:");
            System.err.println("" + ie);
            return;
        } catch (IllegalAccessException iae) {
            System.err.println("Optimizeit Error:");
            System.err.println("" + iae);
            return;
        }

        Browser.registerNodeViewerFactory(snapshotViewerFactory, true);

        // Add Tools->Optimizeit Progress Tracker menu item
        String imagePath = ccDir + File.separatorChar + "ui" + File.separatorChar 
                         + "ProgressTracker" + File.separatorChar 
                         + "images" + File.separatorChar + PTRACKER_ICON_NAME;
        Icon icon = new ImageIcon(imagePath);
        // The command is the tracker executable followed by native library options; on Linux with
        // install directory /opt/cc it reads /opt/cc/ProgressTracker -oinativepath
        // lib/ProgressTracker -oinativelib oijbnative, and on Windows a -- separator is inserted
        // after the executable.
        String exePath = ccDir + File.separatorChar + "ProgressTracker";
        if (WIN32)
            exePath += " -- ";
        exePath += " -oinativepath lib" + File.separatorChar + "ProgressTracker -oinativelib oijbnative";

        // Menu text, mnemonic and description are read from PluginStrings by field name; a failed
        // lookup gives an empty string or 'z'.
        addOptimizeitAction(PTRACKER_ACTION_ID,
                            PTRACKER_ACTION_VERSION,
                            findResourcedString("PROGRESS_TRACKER_MENU"),
                            findResourcedChar("PROGRESS_TRACKER_MNEMONIC"),
                            findResourcedString("PROGRESS_TRACKER_DESC"),
                            icon,
                            JBuilderMenu.GROUP_Tools,
                            true,
                            exePath,
                            ccDir);
    }

    /**
     * Entry point called with the host's version bytes, which are ignored here; it builds one
     * bootstrap and registers it with the runtime manager.
     */
    public static void initOpenTool(byte majorVersion, byte minorVersion) {
        RuntimeManager.registerOptimizer(new CCoverageBootstrap());
    }

    /**
     * Passes every argument unchanged to the delegate; it returns null and launches nothing when
     * the delegate was not loaded.
     */
    public Process run(File launcher,
                       String className,
                       String classPath,
                       String vmParams,
                       String params,
                       String[] envp,
                       File workingDir,
                       boolean isNative,
                       Map propertyMap,
                       OptimizerCallBack callback) throws Exception {
        if (optimizer == null)
            return null;
        return optimizer.run(launcher, className, classPath, vmParams,
                             params, envp, workingDir, isNative,
                             propertyMap, callback);
    }

    public String getCommandLine() {
        if (optimizer == null)
            return null;
        return optimizer.getCommandLine();
    }

    public void notifyProcessStopped(Process process) {
        if (optimizer == null)
            return;
        optimizer.notifyProcessStopped(process);
    }

    /**
     * Returns false when no delegate was loaded; otherwise the delegate decides.
     */
    public boolean isValid(Browser browser, Project project, Map nameHashtable) {
        if (optimizer == null)
            return false;
        return optimizer.isValid(browser, project, nameHashtable);
    }

    public PropertyPageFactory getPageFactory(Project project, Map nameHashtable) {
        if (optimizer == null)
            return null;
        return optimizer.getPageFactory(project, nameHashtable);
    }

    public JComponent getTrackerComponent(OptimizeJavaProcessTracker tracker) {
        if (optimizer == null)
            return null;
        return optimizer.getTrackerComponent(tracker);
    }

    /**
     * Maps a base name to the platform file name: ccsnapshot gives ccsnapshot.dll on Windows,
     * libccsnapshot.jnilib on Mac, and libccsnapshot.so on Linux, Solaris or any other system;
     * null gives null.
     */
    static String getNativeLibName(String libraryName) {
        if (libraryName == null)
            return null;
        if (WIN32)
            return libraryName + ".dll";
        else if (SOLARIS || LINUX)
           return "lib" + libraryName + ".so";
        else if (MAC)
           return "lib" + libraryName + ".jnilib";
        return "lib" + libraryName + ".so";
    }

    public native static boolean registerNativeMethods(Object classLoader);

    /**
     * Reads a static String field of PluginStrings named by key, loading that class through
     * classLoader on first use. Any failure, including a missing field or a non-String value, is
     * printed and yields an empty string; a failed class load leaves the cache null, so the next
     * call tries again.
     */
    private static String findResourcedString(String key) {
        if (pluginStringsClass == null) {
            try {
                pluginStringsClass = classLoader.loadClass("intuitive.ide.borland.PluginStrings");
            } catch (ClassNotFoundException cnfe) {
                System.err.println("" + cnfe);
                return "";
            }
        }
        try {
            Field f = pluginStringsClass.getDeclaredField(key);
            String r = (String)f.get(null);
            return r;
        } catch (Throwable t) {
            System.out.println("Failed to retrieve resource string " + key + "\n" + t);
        }
        return "";
    }

    /**
     * Same lookup as findResourcedString but reads a char field, falling back to 'z' on any
     * failure.
     */
    private static char findResourcedChar(String key) {
        if (pluginStringsClass == null) {
            try {
                pluginStringsClass = classLoader.loadClass("intuitive.ide.borland.PluginStrings");
            } catch (ClassNotFoundException cnfe) {
                System.err.println("" + cnfe);
                return 'z';
            }
        }
        try {
            Field f = pluginStringsClass.getDeclaredField(key);
            char c = f.getChar(null);
            return c;
        } catch (Throwable t) {
            System.out.println("Failed to retrieve resource char " + key + "\n" + t);
        }
        return 'z';
    }
    /**
     * Adds a command line Optimizeit tool to JBuilder.
     *
     * @param actionID      A String that uniquely identifies the action.
     * @param actionVersion The version of the action. An action with a higher version number will replace
     *                      a previously added action with the same actionID and a lower version number.
     *                      Otherwise the new action is ignored.
     * @param shortText     The short description of the action.
     * @param mnemonic      The mnemonic for the menu item.
     * @param longText      The longer description of the action.
     * @param icon          An icon corresponding to the action.
     * @param groupWhereToAdd    The action group to which this action should be added.
     * @param newGroup      Whether the action is wrapped in an action group of its own when added.
     * @param command       The command line used to launch the Optimizeit tool.
     * @param workingDir    The working directory of the tool.
     */
    public static void addOptimizeitAction(String actionID, int actionVersion,
                                    String shortText, char mnemonic, String longText, Icon icon,
                                    ActionGroup groupWhereToAdd, boolean newGroup, String command, String workingDir){
        // The constructor is resolved once and cached; its eight parameter types must match, in
        // order, the values passed below, and it takes no action group because placement is
        // handled in this method.
        if (optimizeitActionConstructor == null) {
            try {
                Class optimizeitActionClass = classLoader.loadClass(
                "intuitive.ide.borland.jb10.OptimizeitAction");
                optimizeitActionConstructor =
                optimizeitActionClass.getConstructor(
                    new Class[] {
                        String.class,
                        int.class,
                        String.class,
                        char.class,
                        String.class,
                        Icon.class,
                        String.class,
                        String.class
                    });
            } catch (ClassNotFoundException cnfe) {
                System.err.println("" + cnfe);
                return;
            } catch (NoSuchMethodException nsme) {
                System.err.println("" + nsme);
                return;
            }
        }
        BrowserAction actionToAdd = null;
        try {
            // Reflection needs the int and char arguments boxed as Integer and Character; any
            // construction failure returns before the menu is touched.
            actionToAdd = (BrowserAction) optimizeitActionConstructor.newInstance(
                new Object[] {
                    actionID,
                    new Integer(actionVersion),
                    shortText,
                    new Character(mnemonic),
                    longText,
                    icon,
                    command,
                    workingDir
                });
        } catch (Throwable t) {
            System.out.println("Failed to create OptimizeitAction\n" + t);
            return;
        }


        // An action with the same ID anywhere in the group tree blocks a new insertion; only when
        // none is found is the action added, wrapped in its own ActionGroup if newGroup is set.
        if (_addOptimizeitAction(actionID, actionVersion, actionToAdd, groupWhereToAdd) == false) {
            if (newGroup) {
                ActionGroup ag = new ActionGroup();
                ag.add(actionToAdd);
                groupWhereToAdd.add(ag);
            } else {
                groupWhereToAdd.add(actionToAdd);
            }
        }
    }

    /**
     * Searches groupWhereToAdd depth-first, recursing into nested groups, and returns true as soon
     * as an action with the same ID is found, whether or not it was replaced. Actions without
     * public getID and getVersion methods, or whose calls throw, are skipped.
     */
    private static boolean _addOptimizeitAction(String actionID, int actionVersion, Action actionToAdd, ActionGroup groupWhereToAdd) {
        Action[] actions = groupWhereToAdd.getActions();

        for (int i = 0; i < actions.length; i++) {
            if (actions[i] instanceof ActionGroup) {
                if (_addOptimizeitAction(actionID, actionVersion, actionToAdd, (ActionGroup) actions[i]) == true)
                    return true;
            } else {
                Method getIDMethod, getVersionMethod;
                try {
                    getIDMethod = actions[i].getClass().getMethod("getID", null);
                    getVersionMethod = actions[i].getClass().getMethod("getVersion", null);
                } catch (NoSuchMethodException nsme) {
                    continue;
                }

                String existingActionID = null;
                int existingActionVersion;
                try {
                    existingActionID = (String) getIDMethod.invoke(actions[i], null);
                    existingActionVersion = ((Integer) getVersionMethod.invoke(actions[i], null)).intValue();
                } catch (Throwable t) {
                    System.out.println("" + t);
                    continue;
                }

                // An existing version 1 is replaced at the same index by a new version 2 but kept
                // when the new version is also 1; in both cases the true result stops the caller
                // from adding a duplicate.
                if (existingActionID.equals(actionID)) {
                    if (actionVersion > existingActionVersion) {
                        groupWhereToAdd.remove(actions[i]);
                        groupWhereToAdd.add(i, actionToAdd);
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
