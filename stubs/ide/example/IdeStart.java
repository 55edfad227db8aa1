/*
 * Stand-in for the host IDE's start: does the IDE's part and no more. It starts the three
 * plug-ins, prints what the IDE then holds, runs a program under each registered tool when given
 * a main class and a class path, and performs the Tools-menu Progress Tracker action.
 */
package example;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.optimize.AbstractOptimizer;
import com.borland.jbuilder.optimize.OptimizeJavaProcessTracker;
import com.borland.primetime.actions.ActionGroup;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Project;
import com.borland.primetime.runtime.RuntimeManager;

import intuitive.ide.borland.jb10.CCoverageBootstrap;
import intuitive.ide.borland.jb10.OptimizeitAction;
import intuitive.ide.borland.jb10.ProfilerBootstrap;
import intuitive.ide.borland.jb10.ThreadDBootstrap;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class IdeStart {

    public static void main(String[] args) throws Exception {
        ProfilerBootstrap.initOpenTool((byte)10, (byte)0);
        ThreadDBootstrap.initOpenTool((byte)10, (byte)0);
        CCoverageBootstrap.initOpenTool((byte)10, (byte)0);

        List tools = RuntimeManager.getOptimizers();
        System.out.println("Registered tools:");
        for (int i = 0; i < tools.size(); i++) {
            Field f = tools.get(i).getClass().getDeclaredField("optimizer");
            f.setAccessible(true);
            Object tool = f.get(tools.get(i));
            System.out.println("  " + tools.get(i).getClass().getName() + " wrapping "
                               + (tool == null ? "no tool" : tool.getClass().getName() + " from " + tool.getClass().getClassLoader()));
        }
        System.out.println("File node types:");
        for (Iterator it = FileNode.getFileNodeClasses().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            System.out.println("  ." + e.getKey() + ": " + ((Class)e.getValue()).getName());
        }
        System.out.println("Node viewer factories:");
        for (int i = 0; i < Browser.getNodeViewerFactories().size(); i++)
            System.out.println("  " + Browser.getNodeViewerFactories().get(i).getClass().getName());
        System.out.println("Tools menu:");
        OptimizeitAction progressTracker = printMenu(JBuilderMenu.GROUP_Tools, "  ");

        if (args.length == 2) {
            File java = new File(System.getProperty("java.home"), "bin" + File.separator + "java");
            for (int i = 0; i < tools.size(); i++) {
                AbstractOptimizer tool = (AbstractOptimizer)tools.get(i);
                System.out.println("Running " + args[0] + " under " + tool.getClass().getName() + ":");
                Map properties = new HashMap();
                if (!tool.isValid(new Browser(), new Project(), properties) || tool.getPageFactory(new Project(), properties) == null) {
                    System.out.println("  not available");
                    continue;
                }
                Process process = tool.run(java, args[0], args[1], null, null, null, new File("."), false, properties, null);
                process.getInputStream().transferTo(System.out);
                process.getErrorStream().transferTo(System.err);
                System.out.println("  exit code " + process.waitFor());
                tool.notifyProcessStopped(process);
                System.out.println("  command line: " + tool.getCommandLine());
                OptimizeJavaProcessTracker tracker = new OptimizeJavaProcessTracker();
                JComponent shown = tool.getTrackerComponent(tracker);
                System.out.println("  tracker shows: " + (shown instanceof JLabel ? ((JLabel)shown).getText() : shown));
                tool.trackerClosing(tracker);
            }
        }

        if (progressTracker != null) {
            System.out.println("Performing " + progressTracker.getValue(Action.NAME));
            progressTracker.actionPerformed(null);
        }
    }

    /** Prints each action's text, nested groups indented; returns the Progress Tracker action. */
    static OptimizeitAction printMenu(ActionGroup group, String indent) {
        OptimizeitAction progressTracker = null;
        Action[] actions = group.getActions();
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] instanceof ActionGroup) {
                System.out.println(indent + "(group)");
                OptimizeitAction found = printMenu((ActionGroup)actions[i], indent + "  ");
                if (found != null)
                    progressTracker = found;
            } else {
                System.out.println(indent + actions[i].getValue(Action.NAME) + ": " + actions[i].getValue(Action.SHORT_DESCRIPTION));
                if (actions[i] instanceof OptimizeitAction && ((OptimizeitAction)actions[i]).getID().equals("LaunchProgressTracker"))
                    progressTracker = (OptimizeitAction)actions[i];
            }
        }
        return progressTracker;
    }
}
