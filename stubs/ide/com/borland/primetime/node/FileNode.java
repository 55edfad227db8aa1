/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.node;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

/** A file in a project; file types are registered by extension. */
public class FileNode {
    static Map nodeClasses = new LinkedHashMap();

    public static void registerFileNodeClass(String extension, String description, Class nodeClass, Icon icon) {
        nodeClasses.put(extension, nodeClass);
    }

    /** The registered node class of each extension. */
    public static Map getFileNodeClasses() {
        return nodeClasses;
    }
}
