/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.runtime;

/** What a tool may report back to the IDE during a run. */
public interface OptimizerCallBack {
}
