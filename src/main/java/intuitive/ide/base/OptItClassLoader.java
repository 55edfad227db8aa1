/*
 * Loads classes and resources from a fixed list of archive and directory paths through the host
 * IDE's virtual file system. Each lookup goes through findResourceUrl, which turns a path entry
 * into a zip or file Url. findClass reads the class bytes from that Url into a growing buffer and
 * defines the class, and getResource uses the same search. On platforms whose separator is a
 * backslash, backslashes in the paths are replaced once, at construction.
 */
package intuitive.ide.base;

import com.borland.primetime.vfs.Url;
import com.borland.primetime.vfs.VFS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class OptItClassLoader extends ClassLoader {
    /**
     * The list of paths from which to load classes. Paths ending with '.jar' or '.zip'
     * are read as archives, all others as directories.
     */
    String[] paths;

    /**
     * Shared by all instances and incremented by each constructor, so every loader gets a distinct
     * id for toString; for example, the third loader built prints OptItClassLoader2.
     */
    static int counter = 0;
    final int id;

    public OptItClassLoader(ClassLoader p, String[] paths) {
        super(p);
        this.paths = replaceBackslashes(paths);
        id = counter++;
    }

    public OptItClassLoader(String[] paths) {
        this.paths = replaceBackslashes(paths);
        id = counter++;
    }

    /**
     * Finds and loads the class with the specified <tt>name</tt>.
     * @param name the binary name of the class
     * @return the resulting <tt>Class</tt> object, or <tt>null</tt> if it cannot be read
     * @exception ClassNotFoundException if no path holds the class
     * @exception ClassFormatError if the class file's format is
     * invalid
     */
    public Class findClass(String name) throws ClassNotFoundException
    {
        // findResourceUrl returns its last candidate even when nothing exists, so existence must
        // be checked again here before reading.
        Url url = findResourceUrl(getClassFileName(name));
        if (url == null || VFS.exists(url) == false)
            throw new ClassNotFoundException(name);

        InputStream classStream = null;
        try {
            classStream = VFS.getInputStream(url);
        } catch (IOException e) {
            return null;
        }

        // The buffer starts at 2048 bytes and doubles whenever fewer than 10 free bytes remain:
        // after 2040 bytes are read, off + 10 = 2050 exceeds 2048, so the data is copied into a
        // 4096-byte array and reading continues at offset 2040.
        byte[] data = new byte[2048];
        int off = 0;
        int len = data.length;
        int bytesRead = 0;

        try {
            while ((bytesRead = classStream.read(data, off, len - off)) != -1) {
                off += bytesRead;
                if (off + 10 > len) {
                    byte[] biggerData = new byte[len * 2];
                    System.arraycopy(data, 0, biggerData, 0, off);
                    len *= 2;
                    data = biggerData;
                }
            }
        } catch (IOException e) {
            System.err.println(e);
            return null;
        } finally {
            try {
                classStream.close();
            } catch (IOException e) {
            }
        }
        return defineClass(data, 0, off);
    }

    /**
     * Builds one candidate per path, as zip:[archive]/name for entries ending in .jar or .zip
     * (case-insensitive) and file:dir/name otherwise, and returns the first that VFS reports as
     * existing; with no match it returns the Url built from the last path, and null only when
     * paths is empty.
     */
    public Url findResourceUrl(String name) {
        Url url = null;
        for (int i = 0; i < paths.length; i++) {
            if (paths[i].toLowerCase().endsWith(".jar") || paths[i].toLowerCase().endsWith(".zip")) {
                StringBuffer sb = new StringBuffer(100);
                sb.append('[');
                sb.append(paths[i]);
                sb.append("]/");
                sb.append(name);
                url = new Url("zip", sb.toString());
            } else {
                StringBuffer sb = new StringBuffer(100);
                sb.append(paths[i]);
                sb.append('/');
                sb.append(name);
                url = new Url("file", sb.toString());
            }
            if (url != null && VFS.exists(url) == true)
                break;
        }
        return url;
    }

    public static String getClassFileName(String className) {
        String fn = className.replace('.','/');
        return fn + ".class";
    }

    /**
     * Searches this loader's own paths before asking the superclass, so a resource found there
     * shadows one the parent would return.
     */
    public URL getResource(String name) {
        Url url = findResourceUrl(name);
        if (url != null && VFS.exists(url))
            return url.toURL();
        return super.getResource(name);
    }

    /**
     * The input array is returned unchanged unless an entry holds a backslash, and the copy is
     * made lazily: for {"a", "b\c"} it is allocated at index 1, "a" is copied over and "b/c" is
     * stored.
     */
    private static String[] replaceBackslashes(String[] strings) {
        if (File.separatorChar != '\\')
            return strings;
        String[] replacements = null;
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].indexOf("\\") != -1) {
                if (replacements == null) {
                    replacements = new String[strings.length];
                    if (i > 0)
                        System.arraycopy(strings, 0, replacements, 0, i);
                }
                replacements[i] = strings[i].replace('\\', '/');
            } else if (replacements != null) {
                replacements[i] = strings[i];
            }
        }
        return (replacements == null ? strings : replacements);
    }

    public String toString() {
        return new StringBuffer("OptItClassLoader")
               .append(id).toString();
    }
}
