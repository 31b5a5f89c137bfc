/*
 * Tests RxIniReader by writing an INI file into the JUnit temp directory, reading values with a
 * default, changing and adding keys, saving to a second file and reading that back. It also
 * captures what printIni writes to System.out. A second test checks that building a reader over a
 * missing file throws.
 */
package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RxIniReaderTest
{
    @TempDir
    File dir;

    @Test
    void readsChangesSavesAndPrints() throws Throwable
    {
        File f = new File(dir, "a.ini");
        // The content covers each parsing case asserted below: a key before any section, comment
        // lines starting with ';' and '#', a value that contains '=', and an empty section.
        Files.writeString(f.toPath(), "global=1\n; note=no\n[db]\nhost = localhost\nurl=a=b\n#x=y\n[empty]\n[app]\nname=demo\n");
        RxIniReader ini = new RxIniReader(f.getPath());
        assertEquals("1", ini.getParameter(null, "global", "d"));
        assertEquals("localhost", ini.getParameter("db", "host", "d"));
        assertEquals("a=b", ini.getParameter("db", "url", "d"));
        // A comment line is not stored as a key, so asking for its text as a key gives the
        // default.
        assertEquals("d", ini.getParameter(null, "; note", "d"));
        assertEquals("d", ini.getParameter("db", "#x", "d"));
        assertEquals("d", ini.getParameter("nope", "host", "d"));

        ini.setParameter("db", "host", "remote");
        ini.setParameter("new", "k", "v");
        ini.setParameter(null, "g2", "2");
        File out = new File(dir, "b.ini");
        ini.saveIni(out.getPath());
        RxIniReader back = new RxIniReader(out.getPath());
        for (String[] p : new String[][] { { null, "global", "1" }, { null, "g2", "2" }, { "db", "host", "remote" },
                { "db", "url", "a=b" }, { "new", "k", "v" }, { "app", "name", "demo" } })
            assertEquals(p[2], back.getParameter(p[0], p[1], "d"));
        // A section with no keys is not written out by saveIni.
        assertFalse(Files.readString(out.toPath()).contains("[empty]"));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Redirects System.out so printIni's output can be read; the finally block restores it
        // even if printIni throws.
        System.setOut(new PrintStream(bos, true));
        try {
            back.printIni();
        } finally {
            System.setOut(old);
        }
        // The test expects g2 before global, although global was read first, and a blank line
        // before the first section.
        assertTrue(bos.toString().startsWith("g2 = 2\nglobal = 1\n\n"), bos.toString());
        assertTrue(bos.toString().contains("[db]\nhost = remote\nurl = a=b\n"));
    }

    @Test
    void missingFileThrows()
    {
        assertThrows(Exception.class, () -> new RxIniReader(new File(dir, "none.ini").getPath()));
    }
}
