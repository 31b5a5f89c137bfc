/*
 * Tests the file helpers and argument parsing in GarrerexTools and MultiProxyArg. Text files are
 * read back as raw bytes and as lines, with or without empty lines. Zip archives are extracted
 * under a target folder, and an entry whose path leaves that folder is refused with an
 * IOException. Key=value arguments are formatted and parsed, giving null when the value or the '='
 * is missing or a number does not parse.
 */
package lanvalin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvalinTest
{
    @TempDir
    File dir;

    /**
     * Each entry's content is its own name, so extracted files can be checked against their paths.
     */
    private File zip(String... names) throws IOException
    {
        File f = new File(dir, "in.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write(n.getBytes());
            }
        }
        return f;
    }

    @Test
    void readsFilesAsBytesAndLines() throws IOException
    {
        File f = new File(dir, "t.txt");
        Files.write(f.toPath(), "a\n\n b\n".getBytes());
        assertArrayEquals("a\n\n b\n".getBytes(), GarrerexTools.readAsBytes(f.getPath()));
        // With false, empty lines are dropped; the leading space of " b" is kept in both modes.
        assertEquals(List.of("a", " b"), GarrerexTools.readTextFile(f, false));
        assertEquals(List.of("a", "", " b"), GarrerexTools.readTextFile(f, true));
    }

    @Test
    void unzipsIntoTheFolderAndRefusesAnEntryOutsideIt() throws IOException
    {
        String out = dir.getPath() + File.separator + "out" + File.separator;
        LinkedList<String> files = GarrerexTools.unZipFile(zip("a/b.txt").getPath(), out);
        // The returned paths are the target folder joined with each entry name.
        assertEquals(List.of(out + "a/b.txt"), files);
        assertEquals("a/b.txt", new String(GarrerexTools.readAsBytes(out + "a/b.txt")));

        String bad = zip("../escape.txt").getPath();
        // The entry "../escape.txt" would land in dir, the parent of the target; it must throw and
        // leave nothing written there.
        assertThrows(IOException.class, () -> GarrerexTools.unZipFile(bad, out));
        assertFalse(new File(dir, "escape.txt").exists());
    }

    @Test
    void parsesKeyValueArguments()
    {
        assertEquals("server-port=8080", new MultiProxyArg(MultiProxyArg.KEY_SERVER_PORT, 8080).toString());
        assertEquals(Integer.valueOf(8080), MultiProxyArg.parseIntValue("server-port=8080"));
        assertEquals("box1", MultiProxyArg.parseValue("unitname=box1"));
        // A value that is not a whole number gives null instead of an exception.
        assertNull(MultiProxyArg.parseIntValue("server-port=80x"));
        assertNull(MultiProxyArg.parseValue("unitname"));
    }
}
