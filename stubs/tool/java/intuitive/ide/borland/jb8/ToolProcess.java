/* Stand-in for the tool install: a plain class in lib/optit.jar, not the tool itself. */
package intuitive.ide.borland.jb8;

import com.borland.jbuilder.optimize.AbstractOptimizer;
import com.borland.jbuilder.optimize.OptimizeJavaProcessTracker;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyPageFactory;
import com.borland.primetime.runtime.OptimizerCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * What the three tools share: a run starts the launcher as "launcher vmParams -classpath
 * classPath className params" and nothing else watches the program.
 */
public class ToolProcess extends AbstractOptimizer {
    String commandLine;
    String sourceCodeViewerClass;

    public Process run(File launcher, String className, String classPath, String vmParams,
                       String params, String[] envp, File workingDir, boolean isNative,
                       Map propertyMap, OptimizerCallBack callback) throws Exception {
        List command = new ArrayList();
        command.add(launcher.getPath());
        addWords(command, vmParams);
        command.add("-classpath");
        command.add(classPath);
        command.add(className);
        addWords(command, params);
        commandLine = String.join(" ", command);
        return Runtime.getRuntime().exec((String[])command.toArray(new String[command.size()]), envp, workingDir);
    }

    static void addWords(List list, String words) {
        if (words == null)
            return;
        StringTokenizer st = new StringTokenizer(words);
        while (st.hasMoreTokens())
            list.add(st.nextToken());
    }

    public String getCommandLine() {
        return commandLine;
    }

    public void notifyProcessStopped(Process process) {
    }

    public boolean isValid(Browser browser, Project project, Map properties) {
        return true;
    }

    public PropertyPageFactory getPageFactory(Project project, Map properties) {
        return new PropertyPageFactory();
    }

    /** Shows the command line of the last run. */
    public JComponent getTrackerComponent(OptimizeJavaProcessTracker tracker) {
        return new JLabel(commandLine);
    }

    /** The class that the tool would open sources with; the profiler and thread debugger get it. */
    public void setSourceCodeViewerClass(String className) {
        sourceCodeViewerClass = className;
    }

    public String getSourceCodeViewerClass() {
        return sourceCodeViewerClass;
    }
}
