/*
 * Exercises DicomTools in two areas. The first is UID generation, checked through main's printed
 * output and the generate methods. The second is saving a CImage's views, annotations, attributes
 * and implants to an XML file beside a given path, then restoring them into a fresh CImage. UID
 * checks combine regular expressions built on ROOT with exact values for fixed dates, times and
 * IDs. The store tests build one image with annotatedImage, vary storeCImageValues' last flag and
 * the rx.isViewer system property, and assert which items come back in each case.
 */
package sellemex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.Study;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

class DicomToolsTest
{
    /**
     * The fixed UID root with its dots escaped, so it can start a regular expression; the plain
     * form begins r in uidRules.
     */
    static final String ROOT = "2\\.16\\.840\\.1\\.113669\\.632\\.10\\.";

    @TempDir
    File dir;

    @Test
    void mainPrintsGeneratedUIDs()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(bos, true));
        try {
            DicomTools.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] lines = bos.toString().split("\n");
        assertEquals(2, lines.length);
        // Each UID is the root, an eight-digit date, a time of up to six digits, an id and a final
        // number; the first line's id is 1234567891, the second's 11.
        assertTrue(lines[0].matches(ROOT + "\\d{8}\\.\\d{1,6}\\.1234567891\\.\\d+ len \\d+"), lines[0]);
        assertTrue(lines[1].matches(ROOT + "\\d{8}\\.\\d{1,6}\\.11\\.\\d+ len \\d+"), lines[1]);
        // Each line has the form "<uid> len <n>"; n must equal the UID's length, and that length
        // must be even.
        for (String l : lines) {
            String[] p = l.split(" len ");
            assertEquals(p[0].length(), Integer.parseInt(p[1]));
            assertEquals(0, p[0].length() % 2);
        }
    }

    /**
     * Fixes date 20240131 and time 134502 so the study UIDs below can be compared as exact
     * strings.
     */
    static Study study(int id)
    {
        Study s = new Study();
        s.setStudyDate(20240131);
        s.setStudyTime(134502);
        s.setStudyID(id);
        return s;
    }

    @Test
    void uidRules()
    {
        // r is 41 characters long, so appending "5" gives an even 42. Appending "11" would give an
        // odd 43, so the expected UID carries a trailing 0 instead (44); "77" becomes "770" the
        // same way.
        String r = "2.16.840.1.113669.632.10.20240131.134502.";
        assertEquals(r + "5", DicomTools.generateStudySeriesUID(new CStudy(study(5))));
        assertEquals(r + "110", DicomTools.generateStudySeriesUID(new CStudy(study(11))));
        // ID 10 is checked by pattern only: a 1, then digits, then a final 0.
        assertTrue(DicomTools.generateStudySeriesUID(new CStudy(study(10))).matches(ROOT + "20240131\\.134502\\.1\\d+0"));

        ImageInfo ii = new ImageInfo();
        ii.setImageDate(20240131);
        ii.setImageTime(134502);
        ii.setImageID(77);
        assertEquals(r + "770", DicomTools.generateImageInfoUID(ii));

        // "1.2.3" would have 5 characters, so a 0 follows the constant; "1.2.33" already has 6.
        assertEquals("1.2.30", DicomTools.addConstantToUID("1.2", 3));
        assertEquals("1.2.33", DicomTools.addConstantToUID("1.2", 33));

        CImage withSerial = new CImage(9);
        // Attribute 500 holds a serial with letters mixed in. The UID built from it carries 123,
        // the serial's digits, and is also stored as the image's string parameter 3. An image
        // without the attribute gets its own ID 9 in that place.
        withSerial.replaceAttribute(500, "SN-12a3");
        String uid = DicomTools.generateImageInstanceUID(withSerial);
        assertTrue(uid.matches(ROOT + "\\d{8}\\.\\d{1,6}\\.123\\.\\d+"), uid);
        assertEquals(uid, withSerial.getStringParam(3));
        assertTrue(DicomTools.generateImageInstanceUID(new CImage(9)).matches(ROOT + "\\d{8}\\.\\d{1,6}\\.9\\.\\d+"));
    }

    @Test
    void uidsOfOneIdDiffer()
    {
        java.util.Set<String> uids = new java.util.HashSet<>();
        for (int i = 0; i < 9000; i++) // counters 1 and 10 both come round
            uids.add(DicomTools.generateUID(7));
        // Any repeated UID would leave the set smaller than 9000.
        assertEquals(9000, uids.size());
    }

    @Test
    void storesImageValuesAtAnXmlPath()
    {
        String path = new File(dir, "views.xml").getPath();
        // The path already ends in .xml, and restoring from that same path gets attribute 2 back.
        DicomTools.storeCImageValues(annotatedImage(), path, true, false);
        CImage back = new CImage(1);
        DicomTools.setCImageValues(back, path);
        assertEquals("kept", back.getStringParam(2));
    }

    /**
     * Builds an image with a type-4 view holding two attributes, a type-2 view, an annotation with
     * ID 8 and no vertices, and one of type 13 with a vertex. It also sets attributes 1, 2 and 600
     * and adds one implant with an updated date, an abutment and one attribute; the assertions
     * check which parts survive.
     */
    static CImage annotatedImage()
    {
        CImage img = new CImage(1);
        View3d v4 = new View3d();
        v4.setViewType(4);
        CView3d cv4 = new CView3d(v4);
        cv4.setViewAttributes(new LinkedList<>(List.of(new ViewAttrib(), new ViewAttrib())));
        View3d v2 = new View3d();
        v2.setViewType(2);
        img.set3DViews(new LinkedList<>(List.of(cv4, new CView3d(v2))));
        Annotation line = new Annotation(), nerve = new Annotation();
        line.setAnnotationID(8);
        nerve.setAnnotationType(13);
        img.setCAnnotations(new LinkedList<>(List.of(new CAnnotation(line, null),
                new CAnnotation(nerve, new LinkedList<>(List.of(new AnnotationVertex()))))));
        img.replaceAttribute(1, "not restored");
        img.replaceAttribute(2, "kept");
        img.replaceAttribute(600, "stl import");
        Implant implant = new Implant();
        implant.setUpdatedDate(20240101);
        CImplant ci = new CImplant(implant);
        ci.setAbutment(new Abutment());
        ci.setImplantAttribs(new LinkedList<>(List.of(new ImplantAttrib())));
        img.setImplants(new LinkedList<>(List.of(ci)));
        return img;
    }

    @Test
    void storesAndRestoresImageValues()
    {
        String path = new File(dir, "img.dcm").getPath();
        DicomTools.storeCImageValues(annotatedImage(), path, true, false);
        // Given a .dcm path, the values go to a file of the same name with .xml in place of .dcm.
        assertTrue(new File(dir, "img.xml").exists());
        CImage back = new CImage(1);
        DicomTools.setCImageValues(back, path);
        // With the last flag false, both views and their two attributes return. Only one
        // annotation comes back, with ID 0 and no vertices; attribute 2 is the only attribute, and
        // no implant returns.
        assertEquals(List.of(2, 4), back.get3DViews().stream().map(CView3d::getViewType).sorted().toList());
        assertEquals(2, back.get3DViews().stream().mapToInt(v -> v.getViewAttributes().size()).sum());
        assertEquals(1, back.getCAnnotations().size());
        assertEquals(0, back.getCAnnotations().get(0).getAnnotation().getAnnotationID());
        assertNull(back.getCAnnotations().get(0).getVertices());
        assertEquals(1, back.getAttributes().size());
        assertEquals("kept", back.getStringParam(2));
        assertTrue(back.getImplants().isEmpty());

        // With the last flag true and rx.isViewer set, both annotations, attribute 600 and the
        // implant return, but attribute 1 still does not. The implant's updated date comes back as
        // 0; it keeps its abutment and reads as a surface scan.
        DicomTools.storeCImageValues(annotatedImage(), path, true, true);
        System.setProperty("rx.isViewer", "true");
        try {
            back = new CImage(1);
            DicomTools.setCImageValues(back, path);
        } finally {
            // Cleared in finally so the property cannot reach later tests.
            System.clearProperty("rx.isViewer");
        }
        assertEquals(2, back.getCAnnotations().size());
        assertEquals("stl import", back.getStringParam(600));
        assertNull(back.getStringParam(1));
        CImplant ci = back.getImplants().get(0);
        assertEquals(0, ci.getImplant().getUpdatedDate());
        assertTrue(ci.hasAbutment());
        assertTrue(ci.isSurfaceScan());
    }
}
