/*
 * Registers a JBuilder optimizer that forwards every optimizer call to a profiler object loaded by
 * reflection from jars under the install directory named by the borland.optimizeit.tool0.path
 * property. Static initialization reads that directory and builds one shared class loader, which
 * the constructor, the resource lookups and the action factory all use. The constructor creates
 * the delegate, points it at a source viewer class, registers .snp files and a snapshot viewer
 * factory, then adds a Progress Tracker action to the Tools menu. A failure is printed and ends
 * the constructor early, and the overridden methods return null or false, or do nothing, while no
 * delegate exists.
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

public class ProfilerBootstrap extends AbstractOptimizer {

    /**
     * The platform flags test the lowercased os.name for a substring; in this class only WIN32 is
     * read, to change the Progress Tracker command.
     */
    static final String OS_NAME = System.getProperty("os.name");
    static final boolean WIN32     = OS_NAME.toLowerCase().indexOf("windows") != -1;
    static final boolean LINUX     = OS_NAME.toLowerCase().indexOf("linux") != -1;
    static final boolean SOLARIS   = OS_NAME.toLowerCase().indexOf("sunos") != -1;
    static final boolean MAC       = OS_NAME.toLowerCase().indexOf("mac os") != -1;

    private static final int PROFILER_ID = 0;

    /**
     * Identify the Progress Tracker menu action; _addOptimizeitAction matches existing actions by
     * this ID and replaces one only when this version is higher.
     */
    private static final String PTRACKER_ACTION_ID      = "LaunchProgressTracker";
    private static final int    PTRACKER_ACTION_VERSION = 1;
    private static final String PTRACKER_ICON_NAME        = "pt.gif";
    private static final String PTRACKER_EXE_NAME         = "ProgressTracker";

    /**
     * Entry point the IDE calls for this open tool; the major and minor arguments are ignored, and
     * all setup happens in the constructor of the one registered instance.
     */
    public static void initOpenTool(byte major, byte minor) {

        // prepare open tools context
        RuntimeManager.registerOptimizer(new ProfilerBootstrap());

    } // method initOpenTool

    /**
     * Delegate that receives every optimizer call; stays null if loading or instantiating the
     * profiler class fails, and the overrides check it before each call.
     */
    AbstractOptimizer optimizer = null;

    public ProfilerBootstrap() {

        Class cls = null;

        // try to load the Profiler main class
        try {
            // Loading through the shared loader lets the profiler classes come from optit.jar and
            // locale.jar in the install directory.
            cls = classLoader.loadClass("intuitive.ide.borland.jb8.ProfilerProcess");
        } catch(ClassNotFoundException cnfe) {
            // failed to load
            System.err.println(""+cnfe);
            return;
        }
        if(cls == null) {
            System.err.println("Optimizeit Error: failed to find Profiler class");
            return;
        }

        try {
            // newInstance needs an accessible no-argument constructor; failure leaves optimizer
            // null and skips all later registration.
            optimizer = (AbstractOptimizer)cls.newInstance();
        } catch(InstantiationException ie) {
            // failed to instantiate
            System.err.println("Optimizeit Error:");
            System.err.println(""+ie);
            return;
        } catch(IllegalAccessException iae) {
            // failed to instantiate due to incorrect access
            System.err.println("Optimizeit Error:");
            System.err.println(""+iae);
            return;
        }

        try {
            // The viewer class is passed by name for the delegate to resolve; unlike the earlier
            // steps, a failure here is only printed and setup continues with snapshot
            // registration.
            Method m = cls.getMethod("setSourceCodeViewerClass", new Class[] {String.class});
            Object[] ob = new Object[1];
            ob[0] = "intuitive.ide.borland.jb10.JB10SourceViewer";
            m.invoke(optimizer, ob);
        } catch(Throwable t) {
            System.err.println("Optimizeit Error (2):");
            System.err.println(""+t);
        }

        // setup snapshot nodes to open in the Snapshot Viewer
        FileNode.registerFileNodeClass("snp",
                                       SnapshotNode.DESCRIPTION,
                                       SnapshotNode.class,
                                       SnapshotNode.ICON);

        // try to load the Profiler snapshot viewer class
        try {
            // Reuses cls for the viewer factory; if this load or its instantiation fails, the
            // delegate stays usable but no snapshot viewer or Progress Tracker action is
            // registered.
            cls = classLoader.loadClass("intuitive.ide.borland.jb10.ProfilerSnapshotViewerFactory");
        } catch(ClassNotFoundException cnfe) {
            // failed to load
            System.err.println(""+cnfe);
            return;
        }
        if(cls == null) {
            System.err.println("Optimizeit Error: failed to find SnapshotViewerFactory class");
            return;
        }

        NodeViewerFactory nvf = null;
        try {
            nvf = (NodeViewerFactory)cls.newInstance();
        } catch(InstantiationException ie) {
            // failed to instantiate
            System.err.println("Optimizeit Error:");
            System.err.println(""+ie);
            return;
        } catch(IllegalAccessException iae) {
            // failed to instantiate due to incorrect access
            System.err.println("Optimizeit Error:");
            System.err.println(""+iae);
            return;
        }

        // register the Profiler snapshot viewer
        Browser.registerNodeViewerFactory(nvf, true);

        // add Progress Tracker
        String iconPath = prDir + File.separatorChar + "ui" + File.separatorChar
            + "ProgressTracker" + File.separatorChar
            + "images" + File.separatorChar + PTRACKER_ICON_NAME;
        Icon icon = new ImageIcon(iconPath);
        // With prDir as D, on Windows the command becomes D\ProgressTracker --  -oinativepath
        // lib\ProgressTracker -oinativelib oijbnative, with two spaces after -- because both
        // pieces carry one; elsewhere the -- part is left out and separators are /.
        String command = prDir + File.separatorChar + PTRACKER_EXE_NAME;
        if(WIN32) {
            command = command + " -- ";
        }
        command = command + " -oinativepath" + " lib" + File.separatorChar + PTRACKER_EXE_NAME + " -oinativelib" + " oijbnative";
        // The action is wrapped in a new group inside Tools and runs the command with prDir as its
        // working directory.
        addOptimizeitAction(PTRACKER_ACTION_ID,
                            PTRACKER_ACTION_VERSION,
                            findResourcedString("PROGRESS_TRACKER_MENU"),
                            findResourcedChar("PROGRESS_TRACKER_MNEMONIC"),
                            findResourcedString("PROGRESS_TRACKER_DESC"),
                            icon,
                            JBuilderMenu.GROUP_Tools, true,
                            command, prDir);

    } // constructor

    /**
     * Passes the launch straight to the delegate; returns null, starting no process, when none was
     * created.
     */
    public java.lang.Process run(File runDir, java.lang.String className, java.lang.String cp,
                                 java.lang.String vmParams, java.lang.String appParams,
                                 java.lang.String[] additionalContext, java.io.File projectFile,
                                 boolean debug, java.util.Map properties,
                                 com.borland.primetime.runtime.OptimizerCallBack callBack)
        throws java.lang.Exception
    {
        if(optimizer == null) {
            return null;
        }

        return optimizer.run(runDir, className, cp, vmParams, appParams, additionalContext,
                             projectFile, debug, properties, callBack);
    }

    public java.lang.String getCommandLine()
    {
        if(optimizer == null) {
            return null;
        }

        return optimizer.getCommandLine();
    }

    public void notifyProcessStopped(java.lang.Process process)
    {
        if(optimizer == null) {
            return;
        }

        optimizer.notifyProcessStopped(process);
    }

    /**
     * Without a delegate the optimizer reports itself as not valid, while the other delegating
     * methods return null or do nothing.
     */
    public boolean isValid(Browser browser, Project project, Map properties)
    {
        if(optimizer == null) {
            return false;
        }

        return optimizer.isValid(browser, project, properties);
    }

    public PropertyPageFactory getPageFactory(Project project, Map properties)
    {
        if(optimizer == null) {
            return null;
        }

        return optimizer.getPageFactory(project, properties);
    }

    public JComponent getTrackerComponent(OptimizeJavaProcessTracker processTracker)
    {
        if(optimizer == null) {
            return null;
        }

        return optimizer.getTrackerComponent(processTracker);
    }

    public void trackerClosing(OptimizeJavaProcessTracker processTracker)
    {
        if(optimizer != null) {
            optimizer.trackerClosing(processTracker);
        }
    }

    // Support for resources routines. The strings are stored as static fields
    // of a class and retrieved in here by reflection.
    private static String findResourcedString(String name) {

        // PluginStrings is loaded once and cached in pluginStringsClass, which findResourcedChar
        // shares; a failed load leaves it null, so each later call tries again.
        if(pluginStringsClass == null) {
            // load the class which stores all the strings for the plugin resources
            try {
                pluginStringsClass = classLoader.loadClass("intuitive.ide.borland.PluginStrings");
            } catch(ClassNotFoundException cnfe) {
                // fall back to an empty string
                System.err.println(""+cnfe);
                return "";
            }
        }

        try {
            // Reads a static String field by name; a missing field, an instance field, an access
            // error or a non-String value all end in the catch and yield an empty string.
            Field f = pluginStringsClass.getDeclaredField(name);
            String r = (String)f.get(null);
            return r;
        } catch(Throwable t) {
            System.out.println("Failed to retrieve resource string " + name + "\n" + t);
            return "";
        }

    } // method findResourcedString

    private static char findResourcedChar(String name) {

        if(pluginStringsClass == null) {
            // load the class which stores all the strings for the plugin resources
            try {
                pluginStringsClass = classLoader.loadClass("intuitive.ide.borland.PluginStrings");
            } catch(ClassNotFoundException cnfe) {
                // fall back to a default char
                System.err.println(""+cnfe);
                return 'z';
            }
        }

        try {
            Field f = pluginStringsClass.getDeclaredField(name);
            // getChar needs a static char field; any failure yields 'z', the same fallback as a
            // failed class load.
            char c = f.getChar(null);
            return c;
        } catch(Throwable t) {
            System.out.println("Failed to retrieve resource char " + name + "\n" + t);
            return 'z';
        }

    } // method findResourcedChar

    /**
     * Static fields and blocks run in textual order, so prDir is set before the class loader block
     * below reads it; a missing property is only reported, not stopped.
     */
    static String prDir = System.getProperty("borland.optimizeit.tool0.path");

    static {
        if(prDir==null) {
            System.err.println("Optimizeit Profiler could not find the directory where it was installed.\n"
                               + "Please perform the integration with JBuilder from Optimizeit again.");
        }
    }

    static ClassLoader classLoader;
    static {
        String optItJarPath = prDir + File.separatorChar + "lib" + File.separatorChar + "optit.jar";
        String localeJarPath = prDir + File.separatorChar + "lib" + File.separatorChar + "locale.jar";
        // One loader over both jars serves every reflective load in this class: the profiler, the
        // viewer factory, PluginStrings and OptimizeitAction.
        classLoader = new OptItClassLoader(new String[] {optItJarPath, localeJarPath});
    }

    private static Class pluginStringsClass = null;

    /**
     * Cached reflective constructor of OptimizeitAction, resolved on the first call to
     * addOptimizeitAction.
     */
    private static Constructor optimizeitActionConstructor = null;

    /**
     * Creates an OptimizeitAction and adds it only if _addOptimizeitAction found no action with
     * the same ID; with newGroup it goes inside a fresh ActionGroup.
     */
    public static void addOptimizeitAction(
        String actionID,
        int actionVersion,
        String shortText,
        char mnemonic,
        String longText,
        Icon icon,
        ActionGroup groupWhereToAdd,
        boolean newGroup, // true: wrap menuitem in new actiongroup
        String command,
        String workingDir
        ) {

        if(optimizeitActionConstructor == null) {
            Class optimizeitActionClass = null;
            try {
                optimizeitActionClass = classLoader.loadClass("intuitive.ide.borland.jb10.OptimizeitAction");
                // The parameter types must match the constructor exactly and in this order; a
                // missing class or constructor leaves the cache null and skips adding the action.
                optimizeitActionConstructor = optimizeitActionClass.getConstructor(new Class [] {String.class, int.class, String.class, char.class, String.class, Icon.class, String.class, String.class});
            } catch(ClassNotFoundException cnfe) {
                System.err.println(""+cnfe);
                return;
            } catch(NoSuchMethodException nsme) {
                System.err.println(""+nsme);
                return;
            }
        }

        BrowserAction actionToAdd = null;
        try {
            // The int and char arguments are boxed as Integer and Character because reflective
            // construction takes Objects and unboxes them to the primitive parameters.
            actionToAdd = (BrowserAction)optimizeitActionConstructor.newInstance(new Object [] {actionID, new Integer(actionVersion), shortText, new Character(mnemonic), longText, icon, command, workingDir});
        } catch(Throwable t) {
            System.out.println("Failed to create OptimizeitAction\n" + t);
            return;
        }

        if(!_addOptimizeitAction(actionID, actionVersion, actionToAdd, groupWhereToAdd)) {
            // do the adding
            if(newGroup) {
                ActionGroup ag = new ActionGroup();
                ag.add(actionToAdd);
                groupWhereToAdd.add(ag);
            } else {
                groupWhereToAdd.add(actionToAdd);
            }
        }

    } // method addOptimizeitAction

    // private helper routine: replaces an existing action with the same ID
    // if the new version is higher; returns true if such an action was found
    private static boolean _addOptimizeitAction(
        String actionID,
        int actionVersion,
        Action actionToAdd,
        ActionGroup groupWhereToAdd) {

        Method getIDMethod;
        Method getVersionMethod;
        String nextActionID;
        int nextActionVersion;
        // Searches depth first, including nested groups such as the one addOptimizeitAction
        // creates when newGroup is true, so a later registration finds the earlier action inside
        // its wrapper.
        Action[] actions = groupWhereToAdd.getActions();
        for(int k=0; k < actions.length; ++k) {
            if(actions[k] instanceof ActionGroup) {
                // recurse into nested action groups as well
                if(_addOptimizeitAction(actionID, actionVersion, actionToAdd, (ActionGroup)actions[k])) {
                    return true;
                }
            } else {
                try {
                    // Actions are recognised only by public no-argument getID and getVersion
                    // methods, found by reflection since their class is not known here.
                    getIDMethod = actions[k].getClass().getMethod("getID", null);
                    getVersionMethod = actions[k].getClass().getMethod("getVersion", null);
                    nextActionID = null;
                } catch(NoSuchMethodException nsme) {
                    // the current action in the action group has no getID() or
                    // getVersion() method, so it is none of our actions
                    continue;
                }

                try {
                    nextActionID = (String)getIDMethod.invoke(actions[k], null);
                    nextActionVersion = ((Integer)getVersionMethod.invoke(actions[k], null)).intValue();
                } catch(Throwable t) {
                    System.out.println(""+t);
                    continue;
                }
                // Example: existing version 1 and new version 2 replace the old action; new
                // version 1 or 0 leaves it in place. Either way true is returned, so the caller
                // adds nothing.
                if(nextActionID.equals(actionID)) {
                    if(actionVersion > nextActionVersion) {
                        // a new version of this action is about to be added
                        // remove the old version first, then add the new one
                        groupWhereToAdd.remove(actions[k]);
                        // Inserting at k keeps the menu position the old action held.
                        groupWhereToAdd.add(k, actionToAdd);
                        return true;
                    } else {
                        // the same or a newer version already exists. Do nothing.
                        return true;
                    }
                }
            }
        }

        return false;

    } // method _addOptimizeitAction

}
