/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.jbuilder;

import com.borland.primetime.actions.ActionGroup;

public class JBuilderMenu {
    /** The Tools menu. */
    public static final ActionGroup GROUP_Tools = new ActionGroup();
}
