/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.jbuilder.optimize;

import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyPageFactory;
import com.borland.primetime.runtime.OptimizerCallBack;

import java.io.File;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A tool that runs a program for the IDE. The IDE asks isValid and getPageFactory, calls run,
 * shows getCommandLine and the tracker component, and reports the end of the run.
 */
public abstract class AbstractOptimizer {

    public abstract Process run(File launcher, String className, String classPath,
                                String vmParams, String params, String[] envp, File workingDir,
                                boolean isNative, Map propertyMap, OptimizerCallBack callback)
        throws Exception;

    public abstract String getCommandLine();

    public abstract void notifyProcessStopped(Process process);

    public abstract boolean isValid(Browser browser, Project project, Map properties);

    public abstract PropertyPageFactory getPageFactory(Project project, Map properties);

    public abstract JComponent getTrackerComponent(OptimizeJavaProcessTracker tracker);

    public void trackerClosing(OptimizeJavaProcessTracker tracker) {
    }
}
