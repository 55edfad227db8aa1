/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.vfs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A name in the IDE's virtual file system: a "file" Url's path is a file path, a "zip" Url's path
 * is "[archive]/entry".
 */
public class Url {
    String protocol;
    String path;

    public Url(String protocol, String path) {
        this.protocol = protocol;
        this.path = path;
    }

    /** The archive of a "zip" Url, else null. */
    File getArchive() {
        if (!protocol.equals("zip"))
            return null;
        return new File(path.substring(1, path.indexOf("]/")));
    }

    /** The entry of a "zip" Url inside its archive. */
    String getEntry() {
        return path.substring(path.indexOf("]/") + 2);
    }

    /** A java.net.URL that opens the same bytes: a jar: URL for an archive entry. */
    public URL toURL() {
        try {
            File archive = getArchive();
            if (archive == null)
                return new File(path).toURI().toURL();
            return new URL("jar:" + archive.toURI().toURL() + "!/" + getEntry());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public String toString() {
        return protocol + "://" + path;
    }
}
