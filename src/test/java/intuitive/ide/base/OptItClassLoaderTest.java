/*
 * Tests OptItClassLoader, which loads classes and resources from an ordered array of jar and
 * folder paths, with or without an explicit parent loader. The test compiles two variants of one
 * class, a.b.C, that differ only in the text their toString returns, and packs one into a jar
 * while the other stays in a folder. It checks that the order of the paths decides which variant
 * loads, that a path to nothing is passed over, and that class-file reads release their file
 * handles. It also checks how getResource answers for jar entries, for names only the parent
 * knows, and for absent archives.
 */
package intuitive.ide.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OptItClassLoaderTest {

    @TempDir
    File tmp;

    /** Compiles a.b.C, whose toString gives text, into a folder of its own. */
    File compile(String text) throws Exception {
        // Each call gets its own folder named after the text, so the "folder" and "jar" variants
        // land in separate trees and don't overwrite each other.
        File dir = new File(tmp, text);
        File src = new File(dir, "a/b/C.java");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(),
            "package a.b; public class C { public String toString() { return \"" + text + "\"; } }");
        // The system compiler returns 0 on success, and with no -d option it writes C.class beside
        // the source, at dir/a/b/C.class.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
        src.delete();
        return dir;
    }

    @Test
    void loadsFromTheFirstJarOrFolderThatHoldsTheClass() throws Exception {
        File folder = compile("folder");
        File jar = new File(tmp, "c.jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("a/b/C.class"));
        zip.write(Files.readAllBytes(new File(compile("jar"), "a/b/C.class").toPath()));
        zip.close();
        // This path names nothing at all; it is listed first to show that such a path is skipped.
        String empty = new File(tmp, "empty").getPath();

        // With the empty path skipped and the jar listed before the folder, toString gives "jar";
        // with the folder listed first, at the next check, it gives "folder".
        Class fromJar = new OptItClassLoader(new String[] {empty, jar.getPath(), folder.getPath()}).loadClass("a.b.C");
        assertEquals("jar", fromJar.newInstance().toString());
        Class fromFolder = new OptItClassLoader(new String[] {folder.getPath(), jar.getPath()}).loadClass("a.b.C");
        assertEquals("folder", fromFolder.newInstance().toString());
        // The class's defining loader must be the OptItClassLoader itself, since a.b.C is not on
        // the test's own class path.
        assertInstanceOf(OptItClassLoader.class, fromFolder.getClassLoader());

        OptItClassLoader loader = new OptItClassLoader(getClass().getClassLoader(), new String[] {jar.getPath(), folder.getPath()});
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("a.b.Missing"));
        // each class file read is closed again
        String[] fds = new File("/proc/self/fd").list();
        new OptItClassLoader(new String[] {folder.getPath()}).loadClass("a.b.C");
        // /proc/self/fd lists this process's open descriptors on Linux, so an unclosed stream
        // would leave the count one higher.
        assertEquals(fds.length, new File("/proc/self/fd").list().length);
        InputStream in = loader.getResource("a/b/C.class").openStream();
        // Every class file begins with 0xCAFEBABE, so the resource stream yields real class bytes.
        assertEquals(0xCAFEBABE, new java.io.DataInputStream(in).readInt());
        in.close();
        // The jar comes first in this loader's paths, so the resource URL points into c.jar.
        assertTrue(loader.getResource("a/b/C.class").toString().startsWith("jar:"));
        // a name found in no path is the parent's answer
        assertEquals(getClass().getClassLoader().getResource("java/lang/Object.class"), loader.getResource("java/lang/Object.class"));
        // When the only path is an archive that does not exist, getResource returns null.
        assertNull(new OptItClassLoader(new String[] {new File(tmp, "none.jar").getPath()}).getResource("a/b/C.class"));
    }
}
