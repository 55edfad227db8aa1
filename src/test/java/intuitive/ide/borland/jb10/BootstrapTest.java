/*
 * Starts the three bootstraps once through initOpenTool, as the IDE does, and then checks what the
 * IDE's registries and menus hold. The @BeforeAll setup runs once, so the list of tools, the Tools
 * menu, the file node types and the viewer factories are shared static state for every test. Tools
 * are registered in the order profiler, thread debugger and coverage, and the tests index them by
 * that order. Other tests cover the Progress Tracker menu action, the native-method binding,
 * running a small program under each tool, a wrapper whose tool is missing, and the rule that
 * addOptimizeitAction replaces an action only with a higher version.
 */
package intuitive.ide.borland.jb10;

import static org.junit.jupiter.api.Assertions.*;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.optimize.AbstractOptimizer;
import com.borland.jbuilder.optimize.OptimizeJavaProcessTracker;
import com.borland.jbuilder.optimize.SnapshotNode;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.runtime.RuntimeManager;

import intuitive.ide.base.OptItClassLoader;
import intuitive.ide.borland.PluginStrings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bootstraps as the IDE starts and calls them, with the tool paths set by the build. */
public class BootstrapTest {

    /**
     * This folder serves as the tools' install folder; the missing-tool test restores tool1.path
     * to this same value.
     */
    static final String TOOL_HOME = System.getProperty("borland.optimizeit.tool0.path");
    /**
     * Holds the registered wrappers, filled once by startAsTheIdeDoes and read by index in later
     * tests.
     */
    static List tools;

    /** The small program that is run under each tool. */
    public static class Hello {
        /**
         * Prints the arguments joined by commas, then the greeting property, so one line shows
         * that both program and VM parameters reached the child: "hello a,b hi".
         */
        public static void main(String[] args) {
            System.out.println("hello " + String.join(",", args) + " " + System.getProperty("greeting"));
        }
    }

    @BeforeAll
    static void startAsTheIdeDoes() {
        // The order of these calls fixes the indexes 0, 1 and 2 that the tests use for the
        // profiler, thread debugger and coverage wrappers.
        ProfilerBootstrap.initOpenTool((byte)10, (byte)0);
        ThreadDBootstrap.initOpenTool((byte)10, (byte)0);
        CCoverageBootstrap.initOpenTool((byte)10, (byte)0);
        tools = RuntimeManager.getOptimizers();
    }

    /**
     * The three wrapper types share no common type here, so each is cast by kind; any other object
     * falls to the last cast and throws ClassCastException.
     */
    static AbstractOptimizer toolOf(Object bootstrap) {
        if (bootstrap instanceof ProfilerBootstrap)
            return ((ProfilerBootstrap)bootstrap).optimizer;
        if (bootstrap instanceof ThreadDBootstrap)
            return ((ThreadDBootstrap)bootstrap).optimizer;
        return ((CCoverageBootstrap)bootstrap).optimizer;
    }

    @Test
    void eachBootstrapRegistersItsToolLoadedFromOptitJar() throws Exception {
        // Exactly three, one per bootstrap, because the registry is filled only once, in
        // startAsTheIdeDoes.
        assertEquals(3, tools.size());
        String[] names = {"ProfilerProcess", "ThreadDProcess", "CCoverageProcess"};
        for (int i = 0; i < 3; i++) {
            AbstractOptimizer tool = toolOf(tools.get(i));
            assertEquals("intuitive.ide.borland.jb8." + names[i], tool.getClass().getName());
            assertInstanceOf(OptItClassLoader.class, tool.getClass().getClassLoader());
        }
        for (int i = 0; i < 2; i++) {
            // getSourceCodeViewerClass is reached by reflection because AbstractOptimizer does not
            // declare it; only the first two tools are checked.
            Object viewer = toolOf(tools.get(i)).getClass().getMethod("getSourceCodeViewerClass").invoke(toolOf(tools.get(i)));
            assertEquals("intuitive.ide.borland.jb10.JB10SourceViewer", viewer);
        }
        assertEquals(SnapshotNode.class, FileNode.getFileNodeClasses().get("snp"));
        List factories = Browser.getNodeViewerFactories();
        // Only two factories are registered, the profiler's first and then coverage's.
        assertEquals(2, factories.size());
        assertEquals("intuitive.ide.borland.jb10.ProfilerSnapshotViewerFactory", factories.get(0).getClass().getName());
        assertEquals("intuitive.ide.borland.jb10.CCoverageSnapshotViewerFactory", factories.get(1).getClass().getName());
        assertInstanceOf(OptItClassLoader.class, factories.get(1).getClass().getClassLoader());
    }

    @Test
    void theToolsMenuStartsTheProgressTracker() throws Exception {
        // The Tools menu holds a single group, which in turn wraps the single Progress Tracker
        // action.
        Action[] menu = JBuilderMenu.GROUP_Tools.getActions();
        assertEquals(1, menu.length);
        Action[] wrapped = ((ActionGroup)menu[0]).getActions();
        assertEquals(1, wrapped.length);
        OptimizeitAction action = (OptimizeitAction)wrapped[0];
        assertEquals("LaunchProgressTracker", action.getID());
        assertEquals(PluginStrings.PROGRESS_TRACKER_MENU, action.getValue(Action.NAME));
        // Integer.valueOf widens the char to an int, so 'P' becomes 80, the same value
        // OptimizeitAction's constructor stores.
        assertEquals(Integer.valueOf(PluginStrings.PROGRESS_TRACKER_MNEMONIC), action.getValue(Action.MNEMONIC_KEY));
        assertEquals(PluginStrings.PROGRESS_TRACKER_DESC, action.getValue(Action.SHORT_DESCRIPTION));

        File log = new File(TOOL_HOME, "ProgressTracker.log");
        // Deleted first so that only output from this launch can end the wait and pass the check.
        log.delete();
        action.actionPerformed(null);
        // actionPerformed does not wait for the command, so this polls every 100 ms, up to 100
        // times (about ten seconds), until the log is non-empty.
        for (int i = 0; i < 100 && log.length() == 0; i++)
            Thread.sleep(100);
        // The expected line ends with the canonical form of TOOL_HOME, so relative parts or links
        // in the property still match.
        assertEquals("-oinativepath lib/ProgressTracker -oinativelib oijbnative " + new File(TOOL_HOME).getCanonicalPath() + "\n",
                     Files.readString(log.toPath()));
    }

    @Test
    void registerNativeMethodsIsBoundToTheNativeLibraries() {
        // registerNativeMethods takes any object; a real class loader gives true, while a string
        // or null gives false.
        assertTrue(ThreadDBootstrap.registerNativeMethods(getClass().getClassLoader()));
        assertFalse(ThreadDBootstrap.registerNativeMethods("not a class loader"));
        // An OptItClassLoader over no paths still counts as a class loader.
        assertTrue(CCoverageBootstrap.registerNativeMethods(new OptItClassLoader(new String[0])));
        assertFalse(CCoverageBootstrap.registerNativeMethods(null));
    }

    @Test
    void aProgramRunsUnderEachRegisteredTool() throws Exception {
        File java = new File(System.getProperty("java.home"), "bin/java");
        // The class path of the test classes, taken from where Hello was loaded, so the child JVM
        // can find Hello.
        String cp = new File(Hello.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        for (int i = 0; i < tools.size(); i++) {
            AbstractOptimizer tool = (AbstractOptimizer)tools.get(i);
            assertTrue(tool.isValid(new Browser(), null, null));
            assertNotNull(tool.getPageFactory(null, null));
            // ToolProcess splits params on whitespace, so "a b" reaches main as the two arguments
            // a and b, and -Dgreeting=hi sets the property.
            Process p = tool.run(java, Hello.class.getName(), cp, "-Dgreeting=hi", "a b", null, new File("."), false, null, null);
            // The output is read fully before waitFor, so the child cannot block on a full pipe.
            assertEquals("hello a,b hi\n", new String(p.getInputStream().readAllBytes()));
            assertEquals(0, p.waitFor());
            tool.notifyProcessStopped(p);
            // The command line joins its words with single spaces: launcher, VM params, -classpath
            // with its path, the class, then the params.
            assertEquals(java + " -Dgreeting=hi -classpath " + cp + " " + Hello.class.getName() + " a b", tool.getCommandLine());
            OptimizeJavaProcessTracker tracker = new OptimizeJavaProcessTracker();
            assertEquals(tool.getCommandLine(), ((JLabel)tool.getTrackerComponent(tracker)).getText());
            tool.trackerClosing(tracker);
        }
    }

    @Test
    void withoutItsToolTheWrapperAnswersNothing() throws Exception {
        // A tool1.path pointing at a missing folder makes the constructor find no tool; finally
        // restores the real path, whether or not the constructor throws.
        System.setProperty("borland.optimizeit.tool1.path", TOOL_HOME + "/missing");
        ThreadDBootstrap bootstrap;
        try {
            bootstrap = new ThreadDBootstrap();
        } finally {
            System.setProperty("borland.optimizeit.tool1.path", TOOL_HOME);
        }
        // With no tool, each query gives null or false, and the void methods don't throw even on
        // null arguments.
        assertNull(bootstrap.optimizer);
        assertFalse(bootstrap.isValid(new Browser(), null, null));
        assertNull(bootstrap.getPageFactory(null, null));
        assertNull(bootstrap.run(new File("java"), "Hello", ".", null, null, null, null, false, null, null));
        assertNull(bootstrap.getCommandLine());
        assertNull(bootstrap.getTrackerComponent(null));
        bootstrap.notifyProcessStopped(null);
        bootstrap.trackerClosing(null);
    }

    /**
     * Goes through either bootstrap's addOptimizeitAction with the same arguments: the label
     * equals the ID, and the command "true" runs in ".".
     */
    static void add(boolean coverage, String id, int version, ActionGroup group, boolean newGroup) {
        if (coverage)
            CCoverageBootstrap.addOptimizeitAction(id, version, id, 'x', "", null, group, newGroup, "true", ".");
        else
            ProfilerBootstrap.addOptimizeitAction(id, version, id, 'x', "", null, group, newGroup, "true", ".");
    }

    /**
     * Searches depth first through nested groups and returns the first OptimizeitAction with the
     * ID, or null.
     */
    static OptimizeitAction find(ActionGroup group, String id) {
        Action[] actions = group.getActions();
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] instanceof ActionGroup) {
                OptimizeitAction found = find((ActionGroup)actions[i], id);
                if (found != null)
                    return found;
            } else if (actions[i] instanceof OptimizeitAction && ((OptimizeitAction)actions[i]).getID().equals(id)) {
                return (OptimizeitAction)actions[i];
            }
        }
        return null;
    }

    @Test
    void addOptimizeitActionAddsOnceAndReplacesOnlyWithAHigherVersion() {
        // Pass 0 uses the profiler bootstrap and pass 1 the coverage bootstrap, each with fresh
        // groups.
        for (int c = 0; c < 2; c++) {
            boolean coverage = c == 1;
            ActionGroup menu = new ActionGroup();
            ActionGroup nested = new ActionGroup();
            menu.add(nested);
            // With newGroup false, each action goes straight into nested, giving other, a, other2
            // at indexes 0 to 2.
            add(coverage, "other", 1, nested, false);
            add(coverage, "a", 1, nested, false);
            add(coverage, "other2", 1, nested, false);
            assertEquals(3, nested.getActions().length);

            // a new ID, wrapped in a new group
            add(coverage, "b", 1, menu, true);
            // menu now holds nested and, at index 1, the new group wrapping b.
            assertEquals(2, menu.getActions().length);
            assertSame(find(menu, "b"), ((ActionGroup)menu.getActions()[1]).getActions()[0]);

            // a higher version replaces in place, inside the nested group
            OptimizeitAction old = find(menu, "a");
            // Although menu is the target and newGroup is true, "a" already exists inside nested,
            // so version 2 takes the old action's slot there (index 1) and no group is added.
            add(coverage, "a", 2, menu, true);
            OptimizeitAction replaced = find(menu, "a");
            assertNotSame(old, replaced);
            assertEquals(2, replaced.getVersion());
            assertSame(replaced, nested.getActions()[1]);
            assertEquals(3, nested.getActions().length);
            assertEquals(2, menu.getActions().length);

            // the same or a lower version is left alone
            add(coverage, "a", 2, menu, false);
            add(coverage, "a", 1, menu, false);
            assertSame(replaced, find(menu, "a"));
            assertEquals(2, menu.getActions().length);
        }
    }
}
