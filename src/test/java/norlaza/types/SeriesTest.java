/*
 * Checks two behaviours of the series types. A CSeries built with SERIES_NUM_ORIG gets series
 * number 10, the given study ID and a fresh UID that carries the third constructor argument.
 * Series tracks edits with a dirty flag, and its copy constructor and isEqual work on a subset of
 * its fields.
 */
package norlaza.types;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SeriesTest
{
    @Test
    void newSeriesGetsItsGeneratedUID()
    {
        CSeries a = new CSeries(CSeries.SERIES_NUM_ORIG, 5, 42);
        CSeries b = new CSeries(CSeries.SERIES_NUM_ORIG, 5, 42);
        assertEquals(10, a.getSeriesNumber());
        assertEquals(5, a.getSeries().getStudyID());
        String uid = a.getSeries().getSeriesInstanceUID();
        // The UID is a fixed root, an 8-digit group, a number, the 42 passed in, then a further
        // number.
        assertTrue(uid.matches("2\\.16\\.840\\.1\\.113669\\.632\\.10\\.\\d{8}\\.\\d+\\.42\\.\\d+"), uid);
        // DICOM UID values must have even length, so an odd UID is padded.
        assertEquals(0, uid.length() % 2);
        // Two series built from identical arguments must still get different UIDs.
        assertNotEquals(uid, b.getSeries().getSeriesInstanceUID());
    }

    @Test
    void dirtyFlagAndIsEqual()
    {
        Series s = new Series();
        assertFalse(s.isDirty());
        s.setSeriesDescription("pan");
        s.setModality("PX");
        assertTrue(s.isDirty());
        // The copy starts clean and has no modality, yet isEqual holds, so modality is not among
        // the compared fields.
        Series copy = new Series(s);
        assertFalse(copy.isDirty());
        assertNull(copy.getModality());
        assertTrue(copy.isEqual(s));
        s.setClean();
        assertFalse(s.isDirty());
        copy.setSeriesInstanceUID("1.2");
        assertFalse(copy.isEqual(s));
        assertFalse(s.isEqual(copy));
        // With the UIDs matching again, a differing status alone still makes the series unequal.
        copy.setSeriesInstanceUID(null);
        copy.setStatus(0);
        assertFalse(copy.isEqual(s));
    }
}
