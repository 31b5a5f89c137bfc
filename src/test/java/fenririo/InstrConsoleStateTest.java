/*
 * Tests InstrConsoleState, which holds one console's instrument slots, writes values into
 * parameter tables shared by every console, and turns differences from an older state into events.
 * Each check acts on a console, then calls events, which compares the console with an older copy
 * and copies the new values into that copy. Because of that copy, each call reports only what
 * changed since the previous call. The dentist and nurse consoles share the same unit and slot
 * tables.
 */
package fenririo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class InstrConsoleStateTest {

    private final Sovereign unit = new Sovereign();
    private final Hashtable<Integer, Integer> unitParams = new Hashtable<Integer, Integer>();
    private final Hashtable<Integer, Hashtable<Integer, Integer>> slotParams = new Hashtable<Integer, Hashtable<Integer, Integer>>();

    /**
     * Renders each event as "TYPE value" so that a whole event list can be compared as strings;
     * all is passed through to compareAndCreateEvents.
     */
    private List<String> events(InstrConsoleState now, InstrConsoleState old, boolean all) {
        List<String> list = now.compareAndCreateEvents(unit, old, all).stream()
                .map(e -> e.getType() + " " + e.getValue()).collect(Collectors.toList());
        // Without this copy the next call would compare against the same old state and report the
        // same changes again.
        old.copyValues(now);
        return list;
    }

    @Test
    void consolesTakeOnlyTheirSlotsOnceInitialized() {
        InstrConsoleState dentist = new InstrConsoleState(1, unitParams, slotParams);
        InstrConsoleState nurse = new InstrConsoleState(2, unitParams, slotParams);
        // Before initialize, the dentist console keeps slot 7 but the nurse console takes nothing,
        // and even with all set the nurse console produces no events.
        dentist.instrChanged(7, 100);
        nurse.instrChanged(7, 100);
        assertArrayEquals(new int[] { 7 }, dentist.getSlotIds());
        assertEquals(0, nurse.getSlotCount());
        assertEquals(List.of(), events(nurse, new InstrConsoleState(2), true));

        // Slot ids start at the second argument and run for as many slots as the first argument
        // gives: 3,1 gives slots 1 to 3 and 2,4 gives slots 4 and 5; slot 7 is gone afterwards.
        dentist.initialize(3, 1, 3);
        nurse.initialize(2, 4, 9);
        for (InstrConsoleState c : new InstrConsoleState[] { dentist, nurse }) {
            c.instrChanged(2, 102);
            c.instrChanged(4, 101);
        }
        assertArrayEquals(new int[] { 1, 2, 3 }, dentist.getSlotIds());
        assertArrayEquals(new int[] { 4, 5 }, nurse.getSlotIds());
        assertEquals(102, dentist.getInstrCodeForSlot(2));
        // The dentist console has no slot 4, so its instrument code reads as 0.
        assertEquals(0, dentist.getInstrCodeForSlot(4));
        assertEquals(101, nurse.getInstrCodeForSlot(4));
    }

    @Test
    void eventsTellWhatChangedSinceThePreviousState() {
        InstrConsoleState dentist = new InstrConsoleState(1, unitParams, slotParams), old = new InstrConsoleState(1);
        dentist.initialize(3, 1, 3);
        old.initialize(3, 1, 3);
        dentist.instrumentActivated(2, 102);
        dentist.activeInstrumentRunning(2);
        dentist.setInstrPower(2, 40);
        dentist.requestFreeze(2);
        // Five changes give five events in this order, and the power, instrument code and running
        // flag land in the shared tables under keys 20, 8 and 24.
        assertEquals(List.of("ACTIVE_INSTR_POS_CHANGED 2", "INST_PARAM_CHANGED_FOR_POSITION 2",
                "INSTRUMENT_POWER_LEVEL 40", "SYRINGE_ACTIVE_CHANGED 1", "IMAGE_FREEZE_TOGGLE_REQUEST 2"),
                events(dentist, old, false));
        assertEquals(40, unitParams.get(20));
        assertEquals(102, slotParams.get(2).get(8));
        assertEquals(1, slotParams.get(2).get(24));
        assertEquals(List.of(), events(dentist, old, false));

        // Four setting changes on slot 3 give one INST_PARAM_CHANGED_FOR_POSITION event; the texts
        // are stored as numbers ("reverse" 1, "auto_forward" 3, "sideways" -1), while a numeric
        // value such as 30 is stored as given.
        dentist.instrSettingChanged(3, 15, -1, "reverse", null);
        dentist.instrSettingChanged(3, 47, -1, "auto_forward", null);
        dentist.instrSettingChanged(3, 56, -1, "sideways", null);
        dentist.instrSettingChanged(3, 7, 30, null, "%");
        dentist.requestSave(1);
        assertEquals(List.of("INST_PARAM_CHANGED_FOR_POSITION 3", "IMAGE_SAVE_REQUEST 1"), events(dentist, old, false));
        assertEquals(1, slotParams.get(3).get(15));
        assertEquals(3, slotParams.get(3).get(47));
        assertEquals(-1, slotParams.get(3).get(56));
        assertEquals(30, slotParams.get(3).get(7));

        // Stopping the instrument sets the power level back to 0, both in the events and in unit
        // parameter 20.
        dentist.activeInstrumentNotRunning(2);
        assertEquals(List.of("INSTRUMENT_POWER_LEVEL 0", "SYRINGE_ACTIVE_CHANGED 0"), events(dentist, old, false));
        assertEquals(0, unitParams.get(20));
        dentist.instrumentInactivated(2, 102);
        assertEquals(List.of("ACTIVE_INSTR_POS_CHANGED 0"), events(dentist, old, false));
        // Although nothing changed since the last call, passing all as true still returns six
        // events.
        assertEquals(6, events(dentist, old, true).size());
    }
}
