/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.jbuilder.optimize;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The node of a snapshot file in a project. */
public class SnapshotNode {
    public static final String DESCRIPTION = "Snapshot";
    public static final Icon ICON = new ImageIcon();
}
