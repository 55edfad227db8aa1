package intuitive.ide.borland.jb10;

import com.borland.primetime.ide.BrowserAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

/**
 * A menu action that launches a command line tool. The bootstraps create it by reflection and
 * find it again in the menus through its public getID and getVersion methods.
 */
public class OptimizeitAction extends BrowserAction {

    String actionID;
    int actionVersion;
    String command;
    String workingDir;

    public OptimizeitAction(String actionID, int actionVersion, String shortText, char mnemonic,
                            String longText, Icon icon, String command, String workingDir) {
        this.actionID = actionID;
        this.actionVersion = actionVersion;
        this.command = command;
        this.workingDir = workingDir;
        putValue(NAME, shortText);
        putValue(MNEMONIC_KEY, Integer.valueOf(mnemonic));
        putValue(SHORT_DESCRIPTION, longText);
        putValue(SMALL_ICON, icon);
    }

    public String getID() {
        return actionID;
    }

    public int getVersion() {
        return actionVersion;
    }

    // starts the command in the working directory and does not wait for it
    public void actionPerformed(ActionEvent e) {
        try {
            Runtime.getRuntime().exec(command, null, new File(workingDir));
        } catch(IOException ioe) {
            System.err.println("Optimizeit Error: failed to start " + command);
            System.err.println(""+ioe);
        }
    }

}
