/* Stand-in for the tool install: a plain class in lib/optit.jar, not the tool itself. */
package intuitive.ide.borland.jb8;

/** The profiler. */
public class ProfilerProcess extends ToolProcess {
}
