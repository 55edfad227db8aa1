/* Stand-in for the host IDE's API: only what the plug-ins call, not the IDE itself. */
package com.borland.primetime.vfs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads files and archive entries named by Urls. */
public class VFS {

    public static boolean exists(Url url) {
        File archive = url.getArchive();
        if (archive == null)
            return new File(url.path).exists();
        if (!archive.isFile())
            return false;
        try {
            ZipFile zip = new ZipFile(archive);
            try {
                return zip.getEntry(url.getEntry()) != null;
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static InputStream getInputStream(Url url) throws IOException {
        File archive = url.getArchive();
        if (archive == null)
            return new FileInputStream(url.path);
        ZipFile zip = new ZipFile(archive);
        try {
            ZipEntry entry = zip.getEntry(url.getEntry());
            if (entry == null)
                throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
        } finally {
            zip.close();
        }
    }
}
