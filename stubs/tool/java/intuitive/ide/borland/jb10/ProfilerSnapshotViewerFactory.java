/* Stand-in for the tool install: a plain class in lib/optit.jar, not the tool itself. */
package intuitive.ide.borland.jb10;

import com.borland.primetime.ide.NodeViewerFactory;

/** Opens profiler snapshots. */
public class ProfilerSnapshotViewerFactory implements NodeViewerFactory {
}
