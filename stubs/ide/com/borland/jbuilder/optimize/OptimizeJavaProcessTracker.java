/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.jbuilder.optimize;

/** The IDE's view of a program run under a tool. */
public class OptimizeJavaProcessTracker {
}
