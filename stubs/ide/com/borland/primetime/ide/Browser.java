/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.ide;

import java.util.ArrayList;
import java.util.List;

/** The IDE's main window. */
public class Browser {
    static List nodeViewerFactories = new ArrayList();

    public static void registerNodeViewerFactory(NodeViewerFactory factory, boolean register) {
        nodeViewerFactories.add(factory);
    }

    public static List getNodeViewerFactories() {
        return nodeViewerFactories;
    }
}
