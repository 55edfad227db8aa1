/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.runtime;

import com.borland.jbuilder.optimize.AbstractOptimizer;

import java.util.ArrayList;
import java.util.List;

/** Keeps the tools that programs can be run under. */
public class RuntimeManager {
    static List optimizers = new ArrayList();

    public static void registerOptimizer(AbstractOptimizer optimizer) {
        optimizers.add(optimizer);
    }

    public static List getOptimizers() {
        return optimizers;
    }
}
