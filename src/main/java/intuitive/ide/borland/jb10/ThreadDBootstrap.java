/*
 * Registers a JBuilder optimizer that forwards every call to a thread-debugger object loaded by
 * reflection from jars under the directory in the borland.optimizeit.tool1.path property. Class
 * initialization first loads the tdl native library from that directory or its lib subdirectory,
 * which registerNativeMethods relies on. Each constructor builds its own class loader over
 * optit.jar and locale.jar, creates the delegate and points it at a source viewer class; on
 * failure the delegate stays null and the overrides return null or false, or do nothing.
 */
package intuitive.ide.borland.jb10;

import com.borland.jbuilder.optimize.AbstractOptimizer;
import com.borland.jbuilder.optimize.OptimizeJavaProcessTracker;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyPageFactory;
import com.borland.primetime.runtime.OptimizerCallBack;
import com.borland.primetime.runtime.RuntimeManager;

import intuitive.ide.base.OptItClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.JComponent;

public class ThreadDBootstrap extends AbstractOptimizer {

    static final String OS_NAME = System.getProperty("os.name");
    static final boolean WIN32     = OS_NAME.toLowerCase().indexOf("windows") != -1;
    static final boolean LINUX     = OS_NAME.toLowerCase().indexOf("linux") != -1;
    static final boolean SOLARIS   = OS_NAME.toLowerCase().indexOf("sunos") != -1;
    static final boolean MAC       = OS_NAME.toLowerCase().indexOf("mac os") != -1;

    private static final int THREADD_ID = 1;

    static {
        // load the native library
        String tdDir = System.getProperty("borland.optimizeit.tool1.path");
        // On Windows forward slashes in the property become backslashes so the path matches the
        // File.separatorChar used below.
        if(WIN32 && tdDir != null) {
            tdDir=tdDir.replace('/', '\\');
        }

        // On Linux this tries tdDir/libtdl.so, then tdDir/lib/libtdl.so; a second failure is
        // printed but does not stop class initialization.
        String libPath = tdDir + File.separatorChar + ThreadDBootstrap.getNativeLibName("tdl");
        try {
            System.load(libPath);
        } catch(UnsatisfiedLinkError ule) {
            // fall back to the lib subdirectory
            libPath = tdDir + File.separatorChar + "lib" + File.separatorChar + ThreadDBootstrap.getNativeLibName("tdl");
            try {
                System.load(libPath);
            } catch(UnsatisfiedLinkError ule2) {
                System.out.println("Optimizeit Error: Failed to load " + libPath);
                ule2.printStackTrace();
            }
        }
    }

    public static void initOpenTool(byte major, byte minor) {

        // prepare open tools context
        RuntimeManager.registerOptimizer(new ThreadDBootstrap());

    } // method initOpenTool

    /**
     * Delegate for every optimizer call; null when the install path is missing or loading or
     * instantiating the class fails.
     */
    AbstractOptimizer optimizer = null;

    public ThreadDBootstrap() {

        String tdDir = System.getProperty("borland.optimizeit.tool1.path");
        // A missing install path stops the constructor before any class loading, leaving optimizer
        // null.
        if(tdDir==null) {
            System.err.println("Optimizeit Thread Debugger could not find the directory where it was installed.\n"
                               + "Please perform the integration with JBuilder from Optimizeit again.");
            return;
        }
        String optItJarPath = tdDir + File.separatorChar + "lib" + File.separatorChar + "optit.jar";
        String localeJarPath = tdDir + File.separatorChar + "lib" + File.separatorChar + "locale.jar";
        // A new loader is made for each instance rather than kept in a static field.
        OptItClassLoader cl = new OptItClassLoader(new String[] {optItJarPath, localeJarPath});

        Class cls = null;

        // try to load the ThreadD main class
        try {
            cls = cl.loadClass("intuitive.ide.borland.jb8.ThreadDProcess");
        } catch(ClassNotFoundException cnfe) {
            // failed to load
            System.err.println(""+cnfe);
            return;
        }
        if(cls == null) {
            System.err.println("Optimizeit Error: failed to find ThreadD class");
            return;
        }

        try {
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

        // Failure to set the source viewer is only printed; the delegate remains in use.
        try {
            Method m = cls.getMethod("setSourceCodeViewerClass", new Class[] {String.class});
            Object[] ob = new Object[1];
            ob[0] = "intuitive.ide.borland.jb10.JB10SourceViewer";
            m.invoke(optimizer, ob);
        } catch(Throwable t) {
            System.err.println("Optimizeit Error (2):");
            System.err.println(""+t);
        }

    } // constructor

    /**
     * Returns null without starting a process when no delegate exists.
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

    /**
     * Builds the platform file name: tdl gives tdl.dll on Windows, libtdl.jnilib on Mac and
     * libtdl.so on Linux, Solaris and any other system; WIN32 is tested first, and null input
     * gives null.
     */
    static String getNativeLibName(String libName) {

        if(libName == null) {
            return null;
        }

        if(WIN32) {
            return libName + ".dll";
        } else if(SOLARIS || LINUX) {
            return "lib" + libName + ".so";
        } else if(MAC) {
            return "lib" + libName + ".jnilib";
        } else {
            return "lib" + libName + ".so";
        }
            
    } // method getNativeLibName

    /**
     * Implemented in native code, so it works only if the static block loaded the library;
     * otherwise calling it throws UnsatisfiedLinkError.
     */
    public static native boolean registerNativeMethods(Object obj);

}
