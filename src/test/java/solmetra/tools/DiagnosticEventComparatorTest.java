/*
 * Checks that DiagnosticEventComparator orders events by the first constructor argument, then the
 * second, then date, then time, and that events with equal values compare as 0.
 */
package solmetra.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import solmetra.typesg.DiagnosticEvent;

class DiagnosticEventComparatorTest
{
    @Test
    void ordersByDeviceCodeDateAndTime()
    {
        // d sorts after c despite its earlier date because its second value, 7, exceeds 5; e is
        // last because its first value is 2.
        DiagnosticEvent a = new DiagnosticEvent(1, 5, 20240101, 120000), b = new DiagnosticEvent(1, 5, 20240101, 130000),
                c = new DiagnosticEvent(1, 5, 20240102, 10000), d = new DiagnosticEvent(1, 7, 20230101, 0),
                e = new DiagnosticEvent(2, 1, 20200101, 0);
        List<DiagnosticEvent> events = new ArrayList<>(List.of(e, c, d, b, a));
        events.sort(new DiagnosticEventComparator());
        assertEquals(List.of(a, b, c, d, e), events);
        assertEquals(0, new DiagnosticEventComparator().compare(a, new DiagnosticEvent(1, 5, 20240101, 120000)));
    }
}
