/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.ide;

/** Makes the viewers of a kind of node. */
public interface NodeViewerFactory {
}
