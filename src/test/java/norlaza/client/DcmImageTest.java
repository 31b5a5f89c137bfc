/*
 * Loads DICOM images built by DicomFiles into DcmImage and checks the parsed patient, attributes,
 * pixels and image info. Images are loaded from a file, from bytes, and header-only, where pixel
 * data and the decoded image are absent but the metadata is still read. DcmReader.main converts a
 * source folder into one text info file per image in a target folder. It skips unreadable files
 * and images that already have a .txt beside them, and writes a single file for the two scans of
 * the same patient, including when file names contain brackets.
 */
package norlaza.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pixelmed.dicom.TagFromName;

import sellemex.typesg.ImageInfo;

class DcmImageTest
{
    @TempDir
    File dir;

    @Test
    void loadsFileAndBytesWholeOrHeaderOnly() throws Exception
    {
        // The name is given as family^given, and the id as a string that may parse to a number.
        byte[] dcm = DicomFiles.image("Virtanen^Anna", "1234", 7);
        File f = new File(dir, "a.dcm");
        Files.write(f.toPath(), dcm);

        DcmImage whole = new DcmImage();
        whole.loadFile(f);
        assertEquals("Anna", whole.getPatient().getFirstName());
        assertEquals("Virtanen", whole.getPatient().getLastName());
        // The numeric id string "1234" becomes the person id 1234.
        assertEquals(1234, whole.getPatient().getPersonID());
        assertEquals("IO", whole.getAttributeList().get(TagFromName.Modality).getSingleStringValueOrNull());
        assertEquals(4, whole.getImage().getWidth());
        assertEquals(3, whole.getImage().getHeight());
        // The last pixel, at column 3 and row 2 of the 4 by 3 image, must decode to 220.
        assertEquals(220, whole.getImage().getRaster().getSample(3, 2, 0));
        ImageInfo ii = whole.getCDImage().getImageInfo();
        assertEquals(7, ii.getImageID());
        assertEquals(20240131, ii.getImageDate());
        assertEquals(134502, ii.getImageTime());

        DcmImage bytes = new DcmImage();
        // Loading from bytes must decode the same pixels as loading from a file.
        bytes.loadImage(dcm);
        assertEquals(220, bytes.getImage().getRaster().getSample(3, 2, 0));

        DcmImage header = new DcmImage(true);
        header.loadImage(dcm);
        // Header-only mode drops the pixel data attribute and builds no image.
        assertNull(header.getAttributeList().get(TagFromName.PixelData));
        assertNull(header.getImage());
        assertEquals("MONOCHROME2", header.getCDImage().getImageInfo().getImageFormat());
        // The patient id string is also kept as the external id.
        assertEquals("1234", header.getPatient().getExternalID());
    }

    @Test
    void writesOneInfoFilePerImage() throws Exception
    {
        File src = new File(dir, "src"), info = new File(dir, "info");
        src.mkdir();
        Files.write(new File(src, "anna.dcm").toPath(), DicomFiles.image("Virtanen^Anna", "A-1", 7));
        Files.write(new File(src, "scan_001.dcm").toPath(), DicomFiles.image("Smith^Bob", "2", 1));
        Files.write(new File(src, "scan_002.dcm").toPath(), DicomFiles.image("Smith^Bob", "2", 2));
        Files.write(new File(src, "broken.dcm").toPath(), "no dicom".getBytes());
        Files.write(new File(src, "old.dcm").toPath(), DicomFiles.image("Old^One", "3", 1));
        // A .txt beside a .dcm in the source folder makes the reader skip that image.
        Files.write(new File(src, "old.txt").toPath(), "already there".getBytes());

        DcmReader.main(new String[] { src.getPath(), info.getPath() });

        String[] written = info.list();
        Arrays.sort(written);
        // Only anna.txt and scan_001.txt are written: broken.dcm is not DICOM, old.dcm already has
        // old.txt, and scan_002 gives no file of its own.
        assertArrayEquals(new String[] { "anna.txt", "scan_001.txt" }, written);
        // A non-numeric id such as A-1 gives PATIENT_ID=0, while the id itself goes to
        // EXTERNAL_ID.
        assertEquals("[PATIENT]\nPATIENT_ID=0\nFIRST_NAME=Anna\nFAMILYNAME=Virtanen\nEXTERNAL_ID=A-1\n\n"
                + "[IMAGE]\nDATE=20240131\nIMAGE_TYPE=IO\nIMAGE_SUBTYPE=ORIGINAL\\PRIMARY\nIMAGE_FORMAT=MONOCHROME2\n",
                Files.readString(new File(info, "anna.txt").toPath()));
        // The scan file ends with the single-frame flag set to 1.
        assertTrue(Files.readString(new File(info, "scan_001.txt").toPath()).endsWith("IMAGE_IS_SINGLEFRAME=1\n"));
    }

    @Test
    void namesWithBracketsFindTheirInfoFiles() throws Exception
    {
        File src = new File(dir, "src"), info = new File(dir, "info");
        src.mkdir();
        Files.write(new File(src, "scan (1).dcm").toPath(), DicomFiles.image("Old^One", "3", 1));
        Files.write(new File(src, "scan (1).txt").toPath(), "already there".getBytes());
        Files.write(new File(src, "anna[2.dcm").toPath(), DicomFiles.image("Virtanen^Anna", "A-1", 7));

        DcmReader.main(new String[] { src.getPath(), info.getPath() });

        // The parenthesised name matches its existing .txt and is skipped; the name with an
        // unclosed bracket still gets its own info file.
        assertArrayEquals(new String[] { "anna[2.txt" }, info.list());
    }
}
