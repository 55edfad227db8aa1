/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.node;

/** A project open in the IDE. */
public class Project {
}
