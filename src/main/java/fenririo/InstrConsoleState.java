package fenririo;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import garrerex.DentalUnitEvent;
import garrerex.InstrumentConsole;

/**
 * State of one instrument console of a Sovereign unit (type 1 dentist, 2 assistant): the
 * instrument code in each slot, the active slot, its power and its settings. Sovereign hands every
 * instrument message to both consoles; each takes the slots of its range, set by initialize. Until
 * then the dentist console takes every slot and the assistant console none.
 */
public class InstrConsoleState implements InstrumentConsole {

    /** Garrerex codes of the syringes (see Sovereign.mapInstrIdToGarrerexId). */
    private static final int[] SYRINGE_CODES = { 102, 103, 116, 125 };
    /** Setting values sent as text, each list in the order of its ParameterInfo value names. */
    private static final String[][] STRING_VALUES = {
        { SovereignMsg.PARAM_INSTR_SETTING_VAL_DISABLED, SovereignMsg.PARAM_INSTR_SETTING_VAL_ENABLED },
        { SovereignMsg.PARAM_INSTR_SETTING_VAL_FORWARD, SovereignMsg.PARAM_INSTR_SETTING_VAL_REVERSE },
        { SovereignMsg.PARAM_INSTR_SETTING_DM_NORMAL, SovereignMsg.PARAM_INSTR_SETTING_DM_STOP,
          SovereignMsg.PARAM_INSTR_SETTING_DM_STOP_REVERSE, SovereignMsg.PARAM_INSTR_SETTING_DM_AUTO_FORWARD,
          SovereignMsg.PARAM_INSTR_SETTING_DM_AUTO_REVERSE },
        { SovereignMsg.PARAM_INSTR_SETTING_SCALER_ENDODONTICS, SovereignMsg.PARAM_INSTR_SETTING_SCALER_SCALING,
          SovereignMsg.PARAM_INSTR_SETTING_SCALER_RESTORATIVE, SovereignMsg.PARAM_INSTR_SETTING_SCALER_PERIO,
          SovereignMsg.PARAM_INSTR_SETTING_SCALER_HIGH_POWER } };

    private final int m_type;
    /** Shared with Sovereign; null in the copies that only keep the previous state. */
    private final Hashtable<Integer, Integer> m_unitParams;
    private final Hashtable<Integer, Hashtable<Integer, Integer>> m_slotParams;

    private boolean m_initialized = false;
    private int m_min, m_max;
    private TreeMap<Integer, Integer> m_slots = new TreeMap<Integer, Integer>();
    private int m_activeSlot = 0;
    private boolean m_running = false;
    private int m_power = 0;
    /** Slots whose settings changed, and requests from a camera; cleared once reported. */
    private TreeSet<Integer> m_settingsChanged = new TreeSet<Integer>();
    private int m_freezeSlot = 0, m_saveSlot = 0;

    public InstrConsoleState(int type, Hashtable<Integer, Integer> unitParams,
            Hashtable<Integer, Hashtable<Integer, Integer>> slotParams) {
        m_type = type;
        m_unitParams = unitParams;
        m_slotParams = slotParams;
    }

    public InstrConsoleState(int type) {
        this(type, null, null);
    }

    public synchronized void initialize(int slots, int min, int max) {
        m_initialized = true;
        m_min = min;
        m_max = max;
        TreeMap<Integer, Integer> old = m_slots;
        m_slots = new TreeMap<Integer, Integer>();
        for (int slot = min; slot <= max && m_slots.size() < slots; slot++) {
            m_slots.put(slot, old.containsKey(slot) ? old.get(slot) : 0);
        }
    }

    private boolean hasSlot(int slot) {
        return m_initialized ? (slot >= m_min && slot <= m_max) : m_type == 1;
    }

    public synchronized void instrChanged(int slot, int code) {
        if (!hasSlot(slot)) {
            return;
        }
        Integer old = m_slots.put(slot, code);
        if (m_slotParams != null && (old == null || old != code)) {
            Hashtable<Integer, Integer> params = new Hashtable<Integer, Integer>();
            params.put(8, code);
            params.put(9, slot);
            params.put(24, code != 0 ? 1 : 0);
            params.put(44, 1);
            params.put(45, 0);
            m_slotParams.put(slot, params);
        }
    }

    public synchronized void instrumentActivated(int slot, int code) {
        if (hasSlot(slot)) {
            instrChanged(slot, code);
            m_activeSlot = slot;
        }
    }

    public synchronized void instrumentInactivated(int slot, int code) {
        if (hasSlot(slot) && m_activeSlot == slot) {
            m_activeSlot = 0;
            activeInstrumentNotRunning(slot);
        }
    }

    public synchronized void activeInstrumentRunning(int slot) {
        if (hasSlot(slot) && m_activeSlot == slot) {
            m_running = true;
        }
    }

    /** A stopped instrument has no power. */
    public synchronized void activeInstrumentNotRunning(int slot) {
        if (hasSlot(slot)) {
            m_running = false;
            setPower(0);
        }
    }

    public synchronized void setInstrPower(int slot, int power) {
        if (hasSlot(slot)) {
            setPower(power);
        }
    }

    private void setPower(int power) {
        m_power = power;
        if (m_unitParams != null) {
            m_unitParams.put(20, power);
        }
    }

    public synchronized void requestFreeze(int slot) {
        if (hasSlot(slot)) {
            m_freezeSlot = slot;
        }
    }

    public synchronized void requestSave(int slot) {
        if (hasSlot(slot)) {
            m_saveSlot = slot;
        }
    }

    /** Keeps the setting under its id for the instrument in the slot; a text value as its index. */
    public synchronized void instrSettingChanged(int slot, int settingId, int value, String strValue, String units) {
        if (!hasSlot(slot)) {
            return;
        }
        for (int i = 0; value < 0 && strValue != null && i < STRING_VALUES.length; i++) {
            value = Arrays.asList(STRING_VALUES[i]).indexOf(strValue);
        }
        if (m_slotParams != null) {
            Hashtable<Integer, Integer> params = m_slotParams.get(slot);
            if (params == null) {
                params = new Hashtable<Integer, Integer>();
                m_slotParams.put(slot, params);
            }
            params.put(settingId, value);
        }
        m_settingsChanged.add(slot);
    }

    /** A syringe is active while it runs. */
    private boolean isSyringeActive() {
        Integer code = m_running ? m_slots.get(m_activeSlot) : null;
        for (int syringe : SYRINGE_CODES) {
            if (code != null && code == syringe) {
                return true;
            }
        }
        return false;
    }

    /**
     * Events for what differs from the previous state (all of it if all is set): the active slot,
     * slots whose instrument or settings changed, the power, the syringe, and the camera's freeze
     * and save requests.
     */
    public synchronized LinkedList<DentalUnitEvent> compareAndCreateEvents(Sovereign unit, InstrConsoleState old,
            boolean all) {
        LinkedList<DentalUnitEvent> events = new LinkedList<DentalUnitEvent>();
        if (m_slots.isEmpty()) {
            return events;
        }
        if (all || m_activeSlot != old.m_activeSlot) {
            events.add(unit.newEvent(DentalUnitEvent.Types.ACTIVE_INSTR_POS_CHANGED, m_activeSlot, all));
        }
        for (Map.Entry<Integer, Integer> slot : m_slots.entrySet()) {
            if (all || !slot.getValue().equals(old.m_slots.get(slot.getKey()))
                    || m_settingsChanged.contains(slot.getKey())) {
                events.add(unit.newEvent(DentalUnitEvent.Types.INST_PARAM_CHANGED_FOR_POSITION, slot.getKey(), all));
            }
        }
        if (all || m_power != old.m_power) {
            events.add(unit.newEvent(DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL, m_power, all));
        }
        if (all || isSyringeActive() != old.isSyringeActive()) {
            events.add(unit.newEvent(DentalUnitEvent.Types.SYRINGE_ACTIVE_CHANGED, isSyringeActive() ? 1 : 0, all));
        }
        if (m_freezeSlot != 0) {
            events.add(unit.newEvent(DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST, m_freezeSlot, false));
        }
        if (m_saveSlot != 0) {
            events.add(unit.newEvent(DentalUnitEvent.Types.IMAGE_SAVE_REQUEST, m_saveSlot, false));
        }
        m_settingsChanged.clear();
        m_freezeSlot = 0;
        m_saveSlot = 0;
        return events;
    }

    public synchronized void copyValues(InstrConsoleState state) {
        synchronized (state) {
            m_initialized = state.m_initialized;
            m_min = state.m_min;
            m_max = state.m_max;
            m_slots = new TreeMap<Integer, Integer>(state.m_slots);
            m_activeSlot = state.m_activeSlot;
            m_running = state.m_running;
            m_power = state.m_power;
        }
    }

    public synchronized int getSlotCount() {
        return m_slots.size();
    }

    public synchronized int[] getSlotIds() {
        int[] ids = new int[m_slots.size()];
        int i = 0;
        for (int slot : m_slots.keySet()) {
            ids[i++] = slot;
        }
        return ids;
    }

    public synchronized int getInstrCodeForSlot(int slotId) {
        Integer code = m_slots.get(slotId);
        return code != null ? code : 0;
    }
}
