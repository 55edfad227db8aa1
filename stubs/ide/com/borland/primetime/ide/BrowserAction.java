/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.ide;

import javax.swing.AbstractAction;

/** An action of the IDE's menus. */
public abstract class BrowserAction extends AbstractAction {
}
