/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/** An ordered group of actions, itself an action so that groups nest. */
public class ActionGroup extends AbstractAction {
    List actions = new ArrayList();

    public void add(Action action) {
        actions.add(action);
    }

    public void add(int index, Action action) {
        actions.add(index, action);
    }

    public void remove(Action action) {
        actions.remove(action);
    }

    public Action[] getActions() {
        return (Action[])actions.toArray(new Action[actions.size()]);
    }

    public void actionPerformed(ActionEvent e) {
    }
}
