/*
 * Tests IpFile's image reading and writing. Each format in FORMATS is written both to a file and
 * to a byte array, read back, and compared on size and one pixel. The 300 dpi resolution written
 * into TIFF and JPEG is checked by flattening the reader's native metadata tree into text. A DICOM
 * image built by DicomFiles is read from a file and from bytes. The remaining tests check that
 * content is read regardless of the suffix, and that bad input and format arguments give the
 * expected exceptions and messages.
 */
package sellemex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import norlaza.client.DicomFiles;

class IpFileTest
{
    @TempDir
    File dir;

    /**
     * A format's index here is what the test passes as writeImage's format number; index 4 lies
     * past the end and is used as a failing case.
     */
    static final String[] FORMATS = { "tif", "jpg", "bmp", "png" };

    static BufferedImage picture()
    {
        // 8x6 gradient: red grows by 30 with x, green by 40 with y, blue stays 77, so pixel (5,4)
        // is red 150, green 160, blue 77.
        BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 8; x++)
                img.setRGB(x, y, (x * 30) << 16 | (y * 40) << 8 | 77);
        return img;
    }

    static void assertLooksLike(BufferedImage a, BufferedImage b, int tolerance)
    {
        assertEquals(a.getWidth(), b.getWidth());
        assertEquals(a.getHeight(), b.getHeight());
        // Compares only pixel (5,4), channel by channel: shifts 0, 8 and 16 pick blue, green and
        // red.
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals(a.getRGB(5, 4) >> shift & 0xFF, b.getRGB(5, 4) >> shift & 0xFF, tolerance);
    }

    /** The image's metadata in its reader's own format, as "name attr=value ..." text. */
    static String metadata(File f) throws IOException
    {
        ImageInputStream iis = ImageIO.createImageInputStream(f);
        ImageReader r = ImageIO.getImageReaders(iis).next();
        r.setInput(iis);
        IIOMetadata m = r.getImageMetadata(0);
        StringBuilder sb = new StringBuilder();
        // The native format name is used so format-specific nodes such as TIFFRational and
        // app0JFIF appear in the tree.
        dump(m.getAsTree(m.getNativeMetadataFormatName()), sb);
        iis.close();
        return sb.toString();
    }

    /**
     * Walks the tree depth-first, appending each node's name and attributes after a space, so the
     * whole tree becomes one line for contains and matches to search.
     */
    static void dump(Node n, StringBuilder sb)
    {
        sb.append(' ').append(n.getNodeName());
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++)
            sb.append(' ').append(attrs.item(i).getNodeName()).append('=').append(attrs.item(i).getNodeValue());
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            dump(c, sb);
    }

    @Test
    void writesAndReadsEachFormatAsFileAndBytes() throws Exception
    {
        BufferedImage img = picture();
        for (int f = 0; f < FORMATS.length; f++) {
            File file = new File(dir, "p." + FORMATS[f]);
            IpFile.writeImage(img, file.getPath(), f, 0.9f, false, 300);
            // JPEG is lossy, so each channel may differ by up to 12; every other format must match
            // exactly.
            int tolerance = f == 1 ? 12 : 0;
            assertLooksLike(img, IpFile.readAsBufferedImage(file.getPath(), FORMATS[f]), tolerance);
            assertLooksLike(img, IpFile.readAsBufferedImage(IpFile.writeImageToArray(img, FORMATS[f]), FORMATS[f]), tolerance);
        }
        // The last writeImage argument, 300, appears as the rational 300/1 in TIFF and as 300 dots
        // per inch in JFIF, where resUnits=1 means per inch.
        assertTrue(metadata(new File(dir, "p.tif")).contains("TIFFRational value=300/1"));
        assertTrue(metadata(new File(dir, "p.jpg")).matches(".*app0JFIF .*resUnits=1 Xdensity=300 Ydensity=300.*"));

        byte[] dcm = DicomFiles.image("Virtanen^Anna", "1234", 7);
        File d = new File(dir, "a.dcm");
        Files.write(d.toPath(), dcm);
        // The same sample must come back whether the DICOM data is read from a path or from bytes.
        assertEquals(220, IpFile.readAsBufferedImage(d.getPath(), "dcm").getRaster().getSample(3, 2, 0));
        assertEquals(220, IpFile.readAsBufferedImage(dcm, "dcm").getRaster().getSample(3, 2, 0));
    }

    @Test
    void contentNotMatchingTheSuffixIsReadByContent() throws Exception
    {
        File f = new File(dir, "png-inside.jpg");
        ImageIO.write(picture(), "png", f);
        // The bytes are PNG under a jpg suffix; a lossless match with tolerance 0 shows the
        // content was decoded as PNG.
        assertLooksLike(picture(), IpFile.readAsBufferedImage(f.getPath(), "jpg"), 0);
        assertLooksLike(picture(), IpFile.readAsBufferedImage(Files.readAllBytes(f.toPath()), "jpg"), 0);
    }

    @Test
    void unreadableFileAndUnknownFormatFail() throws Exception
    {
        File f = new File(dir, "text.png");
        Files.writeString(f.toPath(), "no image");
        IOException e = assertThrows(IOException.class, () -> IpFile.readAsBufferedImage(f.getPath(), "png"));
        assertTrue(e.getMessage().contains("failed to read image"));
        assertThrows(IOException.class, () -> IpFile.readAsBufferedImage(Files.readAllBytes(f.toPath()), "png"));
        // "JPG" in capitals is rejected with this exact message, although lowercase "jpg" works
        // above.
        Exception w = assertThrows(Exception.class, () -> IpFile.writeImageToArray(picture(), "JPG"));
        assertEquals("Invalid image format JPG", w.getMessage());
        // Format number 4 is past the four formats; the next call fails because the folder "no"
        // does not exist.
        assertThrows(IOException.class, () -> IpFile.writeImage(picture(), new File(dir, "x").getPath(), 4, 0.9f, false, 0));
        assertThrows(IOException.class, () -> IpFile.writeImage(picture(), new File(dir, "no/x.png").getPath(), 3, 0.9f, false, 0));
    }
}
