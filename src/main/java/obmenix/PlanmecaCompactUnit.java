/*
 * Models one compact dental unit reached through a proxy connection: a background thread pulls
 * fixed-layout status messages, decodes them into fields and parameter tables, and turns
 * differences into DentalUnitEvents for registered listeners. Every message carries common bytes
 * (display, indicators, chair, headrest, instrument power, camera, syringe), while byte 4 selects
 * an indexed set whose bytes from offset 73 carry settings blocks, flush state, versions or
 * per-history instrument records. Parsers only store values and raise changed flags. checkChanges
 * later turns those flags into events and clears them, and it runs only after a 20-message
 * warm-up. Key presses, locking, settings transfer and firmware update are forwarded to the proxy
 * connection.
 */
package obmenix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

import garrerex.ConfigItemValue;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.InstrumentConsole;
import garrerex.InstrumentDefinitions;
import garrerex.ParameterInfo;
import garrerex.ParameterName;
import garrerex.UnitConnection;
import garrerex.UnitDebugMessage;
import garrerex.exceptions.GARREREXException;
import garrerex.exceptions.ParameterException;
import garrerex.exceptions.WrongSettingFormatException;
import garrerex.exceptions.WrongUnitTypeException;

import beltalio.CompactUI;
import beltalio.UIFactory;
import beltalio.res.UIResource;

/**
 * All per-unit state is held in transient fields, and initialize re-creates the collections and
 * byte buffers before the reader thread starts. A caller therefore has to run initialize before
 * any getter that reads the parameter tables.
 */
public class PlanmecaCompactUnit extends GenericDentalUnit
{
    private static final Logger logger = Logger.getLogger(PlanmecaCompactUnit.class);

    public static String m_DEBUG = "VERSION 2";
    /**
     * Unit family decoded from byte 3 of each message: 0 unknown, 1 and 2 the two compact
     * variants. It decides whether motor-light bytes are parsed, how set-2 chair data is stored,
     * which buffers go into user settings, and the value of configuration key 1.
     */
    private transient int m_UnitType = 0;
    /**
     * Raw byte 119 of an indexed-set-2 message; together with the unit type, simulator type and
     * keypad code it chooses configuration key 3 in fillInParameterInfoTables.
     */
    private transient int m_CompactUnitType;
    private transient int m_CompactSimulType;
    /**
     * True when byte 51 of the latest message was non-zero. While it is false,
     * parseUnitSimulChairMuxType derives the keypad code from byte 123 of set-2 messages instead.
     */
    private transient boolean m_UseNewKeyboardByte = false;
    /**
     * Keypad code, either copied from byte 51 or derived from byte 123. Only the values 0, 1, 2,
     * 3, 7 and 0xB are mapped to a control-panel type; any other value leaves configuration key 3
     * as it was.
     */
    private transient int m_CompactBranch1KeypadType;
    /**
     * High nibble of byte 123. Bit 0x10 marks the CP2 as installed, and while bit 0x80 is set
     * updateUnitFirmware refuses to start on a unit with CP2.
     */
    private transient int m_CP2Status;

    /**
     * Raised at the tenth received message so that the waiting initialize call can return. It is
     * volatile because the reader thread writes it while initialize polls it from another thread.
     */
    private transient volatile boolean m_ConnectionEstablished;
    /**
     * Counts received messages up to 21 and is set back to 0 by connectionLost. handleInput stages
     * the warm-up on the values 10, below 20, 20 and 21.
     */
    private transient volatile int m_ConnectionEstablishedCounter;

    /**
     * Makes connectionLost run once per outage even when many null messages arrive in a row; the
     * next non-null message clears it so a later outage is reported again.
     */
    private transient volatile boolean ConnectionAlreadyLost = false;

    private transient int m_defaultLockState = 0;

    /**
     * The four raw 7-segment bytes from message bytes 8 to 11. getDisplayData returns this array
     * itself, not a copy.
     */
    private transient byte m_DisplayData[] = new byte[4];
    /**
     * Packed display word built from bytes 12 to 16 by parseDisplay7SegData; it travels as the
     * value of DISPLAY_DATA_CHANGED events.
     */
    private transient int m_DisplayDataInt;
    /**
     * Each changed flag in this group is OR-ed in by a parser and cleared by checkChanges once the
     * matching event is posted. A change seen in any message since the last checkChanges call,
     * including during warm-up, therefore still yields one event.
     */
    private transient boolean m_DisplayDataChanged;

    private transient int m_OpLightLevel;
    private transient boolean m_OpLightLevelChanged;

    private transient int m_Suction;
    private transient boolean m_SuctionChanged;

    /**
     * Camera state from bits 0x60 of byte 41. Unlike the other flags, its changed flag is consumed
     * inside parseIntraCam, which posts the camera event straight away.
     */
    private transient boolean m_CameraActive;
    private transient boolean m_CameraActiveChanged;

    /**
     * 24-bit indicator word from bytes 17 to 19; getDisplayIndicators splits it into single-bit
     * masks.
     */
    private transient int m_Indicators;
    private transient boolean m_IndicatorsChanged;

    /**
     * Seat height as a tenth of the raw 16-bit value, rounded by adding 5 before the integer
     * division.
     */
    private transient int m_SeatHeight;
    private transient boolean m_SeatHeightChanged;
    private transient int m_BackrestAngle;
    private transient boolean m_BackrestAngleChanged;
    private transient int m_LegrestAngle;
    private transient boolean m_LegrestAngleChanged;
    /**
     * Headrest values are stored already scaled by parseHeadrestPosition: length and offset
     * doubled, angle multiplied by 5, height raw. getHeadrestJointPosition treats the angle as
     * tenths of a degree.
     */
    private transient int m_HeadrestLength;
    private transient int m_HeadrestLengthOffset;
    private transient int m_HeadrestHeight;
    private transient int m_HeadrestAngle;
    private transient boolean m_HeadrestPositionChanged;

    /**
     * Motor-light values are signed big-endian 16-bit numbers from bytes 61 to 72, parsed only
     * while the unit type is 2.
     */
    private transient int m_MotorLightLength;
    private transient int m_MotorLightHeight;
    private transient int m_MotorLightAngle;
    private transient int m_MotorLightJntLength;
    private transient int m_MotorLightJntAngle1;
    private transient int m_MotorLightJntAngle2;
    private transient boolean m_MotorLightPositionChanged;

    /**
     * Active instrument code from byte 73 of set-3 messages; -1 until the first such message has
     * been parsed.
     */
    private transient int m_ActiveInstrumentCode = -1;
    /**
     * Index 0 to 3 into m_InstrumentCodeAndHistByPos, or -1 when byte 74 names no single position.
     */
    private transient int m_ActiveInstrumentPosition = -1;
    /**
     * History slot (0 to 7) of the active instrument, read from its position table, or -1. It is
     * the value sent with ACTIVE_INSTRUMENT_CHANGED.
     */
    private transient int m_ActiveInstrumentHistory = -1;

    private transient boolean m_ActiveInstrumentChanged;

    /**
     * Cleaning state after the unit's flush codes are mapped to DentalUnitEvent.CleaningEventTypes
     * codes; flush codes without a mapping are stored unchanged.
     */
    private transient int m_WcState;
    private transient boolean m_WcStateChanged;

    /**
     * Raw flush bits from byte 73 of set-2 messages. Bit 0x80 reports readiness for automatic
     * flushing, and bit 0x20 picks the long variant of an instrument flush event.
     */
    private transient int m_FlushState;

    private transient int m_HelpCode;
    private transient boolean m_HelpCodeChanged;

    /**
     * Starts at -1 so that the first parsed service mode, even 0, counts as a change.
     */
    private transient int m_ServiceMode = -1;
    private transient boolean m_ServiceModeChanged;

    /**
     * Power value reported to listeners; for instrument code 23 it is derived from the RPM byte
     * (see parseInstPower).
     */
    private transient int m_InstPowerLevel;
    /**
     * RPM for instrument code 23 only (byte 40 times 200), otherwise 0; stored as unit parameter
     * 42.
     */
    private transient int m_InstPowerLevelRPM;
    private transient boolean m_InstPowerLevelChanged;

    private transient int m_IntraCamControl;
    private transient boolean m_IntraCamControlChanged;

    private transient int m_SyringeActive;
    private transient boolean m_SyringeActiveChanged;

    private transient int m_ActiveInstWater;
    private transient boolean m_ActiveInstWaterChanged;
    private transient int m_ActiveInstAir;
    private transient boolean m_ActiveInstAirChanged;

    /**
     * Error code from the latest message; a value of 0 closes an error cycle in checkErrors.
     */
    private transient int m_NewErrCode;
    /**
     * Raised whenever any entry in the position or history tables changes, including the
     * plugged-in flags.
     */
    private transient boolean m_InstParamChanged;

    /**
     * Version parts from bytes 130 to 135 of set-2 messages, combined into a string by
     * getFirmwareVersion.
     */
    private transient int m_UnitSWVersionMajor;
    private transient int m_UnitSWVersionMinor;
    private transient int m_UnitSWVersionFix;
    private transient int m_UnitSWVersionBuild;
    private transient char m_UnitSWVersionType;
    /**
     * Bootloader major version from byte 159 of set-1 messages. A value of 4 or more is required
     * before a CP2 update is allowed, and any positive value is published as configuration key 52.
     */
    private transient int m_UnitBootloaderVersionMajor;
    /**
     * Last formatted firmware string. It stays null until the first set-2 message, so that first
     * parse raises no version-change event.
     */
    private transient String m_UnitSWVersion;
    private transient boolean m_UnitSWVersionChanged;

    /**
     * Debug block copied from a debug indexed set: a count byte, a type byte, a subtype byte, then
     * the data bytes.
     */
    private transient byte m_DebugMsg[] = new byte[0];
    private transient boolean m_DebugMsgChanged = false;

    /**
     * Set by postUpdateEvents. It makes the next checkChanges post every state event with the
     * all-flag true, whether or not the value changed.
     */
    private transient boolean m_UpdateAll;

    /**
     * Error codes of the last completed cycle (old) and of the cycle still being collected (new);
     * the two sets are compared when an error code of 0 arrives.
     */
    private transient HashSet<Integer> m_OldErrors = new HashSet<Integer>();
    private transient HashSet<Integer> m_NewErrors = new HashSet<Integer>();

    /**
     * Unit-level values keyed by parameter number. Registered unit parameters are seeded with 0,
     * and the parsers write other numbers (seat, headrest, suction and so on) when their value
     * changes.
     */
    private transient Hashtable<Integer, Integer> m_UnitParameters = new Hashtable<Integer, Integer>();

    /**
     * One table per instrument position 0 to 3. Each holds the instrument code (parameter 8) and
     * the history slot (parameter 29) taken from bytes 140 to 147.
     */
    private transient Hashtable<Integer, Integer> m_InstrumentCodeAndHistByPos[] = (Hashtable<Integer, Integer>[]) java.lang.reflect.Array
        .newInstance(Hashtable.class, 4);

    /**
     * One table per history slot 0 to 7. Each holds every decoded setting of the 10-byte
     * instrument record at byte 75 + 10 * n, plus the plugged-in flag.
     */
    private transient Hashtable<Integer, Integer> m_InstrumentParametersByHistory[] = (Hashtable<Integer, Integer>[]) java.lang.reflect.Array
        .newInstance(Hashtable.class, 8);

    /**
     * Parameter descriptions used by getParameter and getParameterInfo, kept in insertion order by
     * the LinkedHashMap.
     */
    protected transient Map<Integer, ParameterInfo> m_ParameterInfo = new LinkedHashMap<Integer, ParameterInfo>();

    /**
     * For each instrument code, the parameters that instrument offers, filled in by conf.
     * getInstrumentParameter looks a request up here using the code stored in the history slot.
     */
    protected transient Map<Integer, Map<Integer, ParameterInfo>> m_InstrumentParameterInfo = new LinkedHashMap<Integer, Map<Integer, ParameterInfo>>();

    /**
     * Configuration pairs built by fillInParameterInfoTables: key 1 unit type, key 3 control-panel
     * type, key 52 bootloader major. Entries are overwritten but not cleared between rebuilds.
     */
    protected transient Map<Integer, Integer> m_Configuration = new Hashtable<Integer, Integer>();

    protected transient Map<Integer, String> m_InstrumentName = new LinkedHashMap<Integer, String>();

    private transient String m_UnitName = "";

    /**
     * Values of message byte 4. Each set also exists with 32 added, and handleInput treats both
     * numbers the same way.
     */
    public static final int INDEXED_SET_NONE = 0;
    public static final int INDEXED_SET_1 = 1;
    public static final int INDEXED_SET_2 = 2;
    public static final int INDEXED_SET_3 = 3;
    public static final int INDEXED_SET_NONE_UBC = 32;
    public static final int INDEXED_SET_1_UBC = 33;
    public static final int INDEXED_SET_2_UBC = 34;
    public static final int INDEXED_SET_3_UBC = 35;
    public static final int INDEXED_SET_DEBUG = 224;

    /**
     * Length of the set-1 settings block copied from byte 73, which fills bytes 73 to 148.
     */
    public static final int CUP_MISC_PARAMS_SIZE = 76;

    /**
     * Length of the set-3 instrument block at bytes 75 to 154. These are the same bytes that hold
     * the eight 10-byte history records.
     */
    public static final int INSTR_PARAMS_SIZE = 80;

    /**
     * Bytes 140 to 147 of set-2 messages: four code/history pairs.
     */
    public static final int INSTR_POSITION_SIZE = 8;

    /**
     * Chair data for unit type 2 arrives in chunks of this size from byte 77, placed at the offset
     * given by the message index.
     */
    public static final int CUU_CHAIR_POS_SIZE_PER_MESSAGE = 36;

    public static final int CUU_CHAIR_POS_SIZE = 108; // 3 messages x 36 bytes

    /**
     * Chair block for unit type 1, taken from byte 77 when the set-2 message index is 0.
     */
    public static final int CUI_CHAIR_POS_SIZE = 36;

    /**
     * Preset data for unit type 1 arrives in two chunks of this size, from message indices 1 and
     * 2.
     */
    public static final int CUI_BAMX_PARAMS_SIZE_PER_MESSAGE = 30;

    public static final int CUI_BAMX_PARAMS_SIZE = 60; // 2 messages x 30 bytes

    /**
     * Operating-light block copied from bytes 113 to 118 of set-2 messages.
     */
    public static final int OP_LIGHT_DATA_SIZE = 6;

    private transient byte[] m_cupMiscParamsEepromData = new byte[CUP_MISC_PARAMS_SIZE];

    private transient byte[] m_instrEepromData = new byte[INSTR_PARAMS_SIZE];

    private transient byte[] m_instrPositionData = new byte[INSTR_POSITION_SIZE];

    private transient byte[] m_CUUChairPositionData = new byte[CUU_CHAIR_POS_SIZE];

    private transient byte[] m_CUIChairPositionData = new byte[CUI_CHAIR_POS_SIZE];

    private transient byte[] m_CUIBienAirPreset = new byte[CUI_BAMX_PARAMS_SIZE];

    private transient byte[] m_opLightData = new byte[OP_LIGHT_DATA_SIZE];

    /**
     * Created by setSettings. handleInput hands it every message, and checkChanges posts one
     * success or failure event and then drops it.
     */
    private transient SettingsTransferMonitor m_transferMonitor;

    /**
     * Registers a unit-level description by its number. A later registration with the same number
     * replaces the earlier one, so repeated rebuilds during warm-up do not add duplicates.
     */
    private void put(ParameterInfo pi)
    {
        m_ParameterInfo.put(pi.getParameterName(), pi);
    }

    /**
     * Adds a description to the map of one instrument code, creating that map on first use; the
     * same number registered twice for one code replaces the earlier entry.
     */
    private void put(int code, ParameterInfo pi)
    {
        if (!m_InstrumentParameterInfo.containsKey(code))
        {
            m_InstrumentParameterInfo.put(code, new LinkedHashMap<Integer, ParameterInfo>());
        }
        Map<Integer, ParameterInfo> m = m_InstrumentParameterInfo.get(code);
        m.put(pi.getParameterName(), pi);
    }

    /**
     * Feature tokens for conf. Each ends in ',' or '+', so a search for "SPRAY," cannot match
     * inside "SPRAYWATER," or "POLISHING_SPRAY+", which keeps the water-only and polishing groups
     * apart from full spray.
     */
    private static final String SPRAYWATER = "SPRAYWATER,"; // Water spray

    private static final String SPRAY = "SPRAY,"; // Water spray + air spray

    private static final String POLISHING_SPRAY = "POLISHING_SPRAY+"; // Polisher

    private static final String CHIP = "CHIP+"; // Chip blow

    private static final String LIGHT = "LIGHT+"; // Lamp

    private static final String POWERRPM = "POWERRPM+"; // Power or speed

    private static final String STERILE = "STERILE+"; // Sterilization

    private static final String REVERSE = "REVERSE+"; // Reverse rotation

    private static final String QUICK = "QUICK+"; // Quick start

    private static final String CURE = "CURE+"; // Cure time

    private static final String TORQUE = "TORQUE+"; // Torque limit

    private static final String AUTO_REV_TIME = "AUTO_REV_TIME+"; // Auto-Reverse time

    private static final String SPEC_DRIVE_MODE = "SPEC_DRIVE_MODE+"; // Special Drive Modes

    /**
     * Records the instrument name and the parameters one instrument code offers: five entries that
     * every code gets, then one group for each feature token found in conf by substring search.
     * For example, conf(10, CURE) yields the five base entries plus parameter 6 (Curing Time, 0 to
     * 255 s), while an empty string yields only the base entries.
     */
    private void conf(int code, String conf)
    {
        String name = InstrumentDefinitions.getName(code);
        m_InstrumentName.put(code, name);

        // Base entries for every code: code 8, position 9, plugged-in 24, and the constant
        // parameters 44 and 45, which parseInstrumentParameterByHistory always writes as 1 and 0.
        put(code, new ParameterInfo(8, true, "Instrument Code", 0, 100, ""));

        put(code, new ParameterInfo(9, true, "Instrument Position", 0, 100, ""));

        put(code, new ParameterInfo(24, true, "Instrument Plugged In", 0, 1, ""));

        put(
            code,
            new ParameterInfo(44, true, "Always True", 0, 1,
                "boolean"));

        put(
            code,
            new ParameterInfo(45, true, "Always False", 0, 1,
                "boolean"));

        // SPRAY and SPRAYWATER both register parameters 1 and 17; only SPRAY adds air (2) and the
        // water-disable flag (10).
        if (conf.indexOf(SPRAY) >= 0)
        {
            put(code, new ParameterInfo(1, true, "Spray Water Setting", 0, 100, "%"));

            put(code, new ParameterInfo(2, true, "Spray Air Setting", 0, 100, "%"));

            put(
                code,
                new ParameterInfo(17, true, "Instrument Spray", new String[] { "OFF",
                    "ON" }));

            put(
                code,
                new ParameterInfo(10, true, "Spray Water Disable", new String[] { "OFF",
                    "ON" }));
        }

        if (conf.indexOf(SPRAYWATER) >= 0)
        {
            put(code, new ParameterInfo(1, true, "Spray Water Setting", 0, 100, "%"));

            put(
                code,
                new ParameterInfo(17, true, "Instrument Spray", new String[] { "OFF",
                    "ON" }));
        }

        if (conf.indexOf(POLISHING_SPRAY) >= 0)
        {
            put(code, new ParameterInfo(48, true, "Polisher Water Setting", 0, 100, "%"));

            put(code, new ParameterInfo(49, true, "Polisher Air Setting", 0, 100, "%"));

            put(
                code,
                new ParameterInfo(50, true, "Polishing Spray", new String[] { "OFF", "ON" }));
        }

        if (conf.indexOf(STERILE) >= 0)
        {
            put(
                code,
                new ParameterInfo(11, true, "Sterile Spray",
                    new String[] { "OFF", "ON" }));
        }

        if (conf.indexOf(CHIP) >= 0)
        {
            put(code, new ParameterInfo(3, true, "Chip Blow Water Setting", 0, 100, "%"));

            put(code, new ParameterInfo(4, true, "Chip Blow Air Setting", 0, 100, "%"));

            put(code,
                new ParameterInfo(12, true, "Auto Chip Blow", new String[] { "OFF", "ON" }));
        }

        if (conf.indexOf(LIGHT) >= 0)
        {
            put(code,
                new ParameterInfo(5, true, "Instrument Light Setting", 0, 100, "%"));

            put(
                code,
                new ParameterInfo(14, true, "Instrument Light", new String[] { "OFF", "ON" }));
        }

        if (conf.indexOf(CURE) >= 0)
        {
            put(code, new ParameterInfo(6, true, "Curing Time", 0, 255, "sec"));
        }

        if (conf.indexOf(POWERRPM) >= 0)
        {
            // Code 23 expresses its limit in RPM (parameters 41 and 40, 100 to 40000) instead of
            // percent (13 and 7). parseInstrumentParameterByHistory makes the same split when
            // decoding record byte 8 and flag bit 0x08.
            if (code == 23)
            {
                put(
                    code,
                    new ParameterInfo(41, true, "RPM Limit", new String[] { "OFF", "ON" }));

                put(code, new ParameterInfo(40, true, "RPM Limit", 100, 40000, "RPM"));
            }
            else
            {
                put(
                    code,
                    new ParameterInfo(13, true, "Power Limit", new String[] { "OFF", "ON" }));

                put(code, new ParameterInfo(7, true, "Power Limit", 0, 100, "%"));
            }
        }

        if (conf.indexOf(TORQUE) >= 0)
        {
            put(code, new ParameterInfo(27, true, "Torque Limit", new String[] { "OFF", "ON" }));

            put(code, new ParameterInfo(28, true, "Torque Limit", 0, 100, "%"));
        }

        if (conf.indexOf(AUTO_REV_TIME) >= 0)
        {
            put(code, new ParameterInfo(46, true, "Auto Reverse Time", 0, 60, "sec"));
        }

        if (conf.indexOf(SPEC_DRIVE_MODE) >= 0)
        {
            // The three labels match the values 0 to 2 decoded from the top three bits of record
            // byte 0.
            put(
                code,
                new ParameterInfo(47, true, "Special Drive Mode", new String[] {
                    UIResource.L_SPECIAL_DRIVE_MODE_NONE, UIResource.L_SPECIAL_DRIVE_MODE_AUTO_REVERSE,
                    UIResource.L_SPECIAL_DRIVE_MODE_AUTO_FORWARD }));
        }

        if (conf.indexOf(REVERSE) >= 0)
        {
            put(code,
                new ParameterInfo(15, true, "Reverse Rotation", new String[] { "OFF", "ON" }));
        }

        if (conf.indexOf(QUICK) >= 0)
        {
            put(code, new ParameterInfo(16, true, "Turbine Quick Start", new String[] { "OFF",
                "ON" }));
        }
    }

    /**
     * Rebuilds instrument descriptions, unit parameter descriptions and the configuration map from
     * the unit type, compact type, simulator type, keypad code and bootloader version parsed so
     * far. It runs from initialize and again before each of the first 19 messages, so its output
     * reflects the values parsed from earlier messages.
     */
    protected void fillInParameterInfoTables()
    {
        // Instruments
        conf(0, "");

        // Codes 1 to 4, 21, 22 and 24 share one feature set with reverse rotation; codes 6, 7, 9
        // and 11 have quick start instead, and code 8 lacks sterile spray.
        conf(1, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE);
        conf(2, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE);
        conf(3, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE);
        conf(4, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE);

        conf(5, "");
        conf(6, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + QUICK);
        conf(7, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + QUICK);
        conf(8, SPRAY + CHIP + LIGHT + POWERRPM + QUICK);
        conf(9, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + QUICK);

        conf(10, CURE);
        conf(11, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + QUICK);
        conf(12, "");
        conf(13, "");
        conf(14, CURE);

        conf(15, SPRAYWATER + LIGHT + POWERRPM + STERILE);
        conf(16, SPRAYWATER + LIGHT + POWERRPM + STERILE);
        conf(17, CURE);
        conf(18, SPRAYWATER + LIGHT + POWERRPM + STERILE);
        conf(19, "");
        conf(20, "");

        conf(21, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE);
        conf(22, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE);
        conf(24, SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE);

        // Only code 23 gets the torque, special drive mode and auto-reverse time parameters in
        // addition to the common set.
        conf(
          23,
          SPRAY + CHIP + LIGHT + POWERRPM + STERILE + REVERSE + TORQUE + SPEC_DRIVE_MODE + AUTO_REV_TIME);
        conf(25, "");
        conf(26, "");

        // Unit parameters

        put(
            new ParameterInfo(19, false, "Operating Light Intensity", 0, 100, "%"));

        put(new ParameterInfo(20, false, "Instrument Power", 0, 100, "%"));

        put(
            new ParameterInfo(42, false, "Instrument RPM", 0, 40000, "RPM"));

        // Parameter 29 is flagged as an instrument parameter but is kept in the unit map. As a
        // result, setParameterInitialValues seeds it with 0 in every history and position table,
        // and getParameter refuses it.
        put(
            new ParameterInfo(29, true, "Instrument History Position", 0, 100, ""));

        // Create configuration

        Map<Integer, Integer> em = m_Configuration;

        // Unit type
        em.put(1, (m_UnitType == 2) ? 2 : 1);

        // Control panel type (key 3)
        if (m_CompactUnitType == 0)
        {
            // Keypad code to control-panel type: 0→4, 1→3, 2→5, 3→1, 7→8, 0xB→9. Any other code
            // leaves key 3 at its previous value.
            if (m_CompactBranch1KeypadType == 0)
            {
                em.put(3, 4);
            }
            else if (m_CompactBranch1KeypadType == 1)
            {
                em.put(3, 3);
            }
            else if (m_CompactBranch1KeypadType == 2)
            {
                em.put(3, 5);
            }
            else if (m_CompactBranch1KeypadType == 3)
            {
                em.put(3, 1);
            }
            else if (m_CompactBranch1KeypadType == 7)
            {
                em.put(3, 8);
            }
            else if (m_CompactBranch1KeypadType == 0xB)
            {
                em.put(3, 9);
            }
        }

        else if (m_CompactUnitType == 1)
        {
            // Compact type 1 uses the same keypad mapping as type 0.
            if (m_CompactBranch1KeypadType == 0)
            {
                em.put(3, 4);
            }
            else if (m_CompactBranch1KeypadType == 1)
            {
                em.put(3, 3);
            }
            else if (m_CompactBranch1KeypadType == 2)
            {
                em.put(3, 5);
            }
            else if (m_CompactBranch1KeypadType == 3)
            {
                em.put(3, 1);
            }
            else if (m_CompactBranch1KeypadType == 7)
            {
                em.put(3, 8);
            }
            else if (m_CompactBranch1KeypadType == 0xB)
            {
                em.put(3, 9);
            }
        }

        else if (m_CompactUnitType == 2)
        {
            // Compact type 2 applies the keypad mapping only for unit type 1; every other unit
            // type gets panel type 2.
            if (m_UnitType == 1)
            {
                if (m_CompactBranch1KeypadType == 0)
                {
                    em.put(3, 4);
                }
                else if (m_CompactBranch1KeypadType == 1)
                {
                    em.put(3, 3);
                }
                else if (m_CompactBranch1KeypadType == 2)
                {
                    em.put(3, 5);
                }
                else if (m_CompactBranch1KeypadType == 3)
                {
                    em.put(3, 1);
                }
                else if (m_CompactBranch1KeypadType == 7)
                {
                    em.put(3, 8);
                }
                else if (m_CompactBranch1KeypadType == 0xB)
                {
                    em.put(3, 9);
                }
            }
            else
            {
                em.put(3, 2);
            }
        }
        else if (m_CompactUnitType == 3)
        {
            // Compact type 3 ignores the keypad code: simulator type 1 gives panel type 7,
            // anything else 6.
            if (m_CompactSimulType == 1)
            {
                em.put(3, 7);
            }
            else
            {
                em.put(3, 6);
            }
        }

        // A bootloader major of 0 (nothing parsed yet) leaves key 52 absent or at its previous
        // value.
        if (m_UnitBootloaderVersionMajor > 0)
        {
            // Bootloader major version
            em.put(52, m_UnitBootloaderVersionMajor);
        }

        // Key 3 is read back only for logging. While the compact type and keypad code are still 0,
        // the first branch has already stored 4 here.
        int type = em.get(3);
        logger.debug("Compact unit Romexis keypad type = " + ConfigItemValue.getControlPanelTypeAsString(type));
        logger.debug("Keypad byte received from unit = " + Integer.toHexString(m_CompactBranch1KeypadType) + "x");
        if (m_UseNewKeyboardByte)
        {
            logger.debug("Keypad info is parsed using new byte [51]");
        }
        else
        {
            logger.debug("Keypad info is parsed using old byte [123]");
        }

        logger.debug("CP2 status byte = " + m_CP2Status);
    }

    @Override
    public byte[] getDisplayData()
    {
        return m_DisplayData;
    }

    @Override
    public int[] getHeadrestPosition()
    {
        // Order of the returned values: length, length offset, height, angle, all as scaled by
        // parseHeadrestPosition.
        int hrpos[] = new int[4];

        /*
         * Headrest Length Headrest Length Offset Headrest Height Headrest Angle
         */
        hrpos[0] = m_HeadrestLength;
        hrpos[1] = m_HeadrestLengthOffset;
        hrpos[2] = m_HeadrestHeight;
        hrpos[3] = m_HeadrestAngle;

        return hrpos;
    }

    /**
     * Converts the stored headrest values into joint values. A is the angle of the 125-unit link,
     * solved with asin from the height plus the vertical part of the 70-unit link at angle R. B
     * closes the angle between the links, and L_J is the length left over. Angles go in and come
     * out as tenths of a degree. For example, length 200, offset 0, height 0 and angle 0 give A 0,
     * B 180 and L_J 200 - 125 + 70 = 145, returned as [145, 0, 1800].
     */
    @Override
    public int[] getHeadrestJointPosition()
    {
        int hrjpos[] = new int[3];

        double L_A = 125.0;
        double L_B = 70.0;

        double L = (m_HeadrestLength + m_HeadrestLengthOffset);
        double H = (m_HeadrestHeight);
        double R = (m_HeadrestAngle / 10.0);

        double deg2rad = ((2.0 * Math.PI) / 360.0);
        double rad2deg = (360.0 / (2.0 * Math.PI));

        // If the asin argument falls outside -1..1 the result is NaN, which Math.round turns into
        // 0 in the output.
        double A = (rad2deg * (Math.asin((H + L_B * Math.sin(deg2rad * R)) / L_A)));
        double B = (-A + R + 180.0);
        double L_J = (L - L_A * Math.cos(deg2rad * A) + L_B * Math.cos(deg2rad * R));

        hrjpos[0] = (int) Math.round(L_J);
        hrjpos[1] = (int) Math.round(A * 10.0);
        hrjpos[2] = (int) Math.round(B * 10.0);

        return hrjpos;
    }

    @Override
    public int[] getMotorLightPosition()
    {
        // A new array is built on each call, so changing it does not touch the stored fields;
        // order is length, height, angle.
        int mlpos[] = new int[3];

        mlpos[0] = m_MotorLightLength;
        mlpos[1] = m_MotorLightHeight;
        mlpos[2] = m_MotorLightAngle;

        return mlpos;
    }

    @Override
    public int[] getMotorLightJointPosition()
    {
        // Order: joint length, first joint angle, second joint angle, as parsed from bytes 67 to
        // 72.
        int mljpos[] = new int[3];

        mljpos[0] = m_MotorLightJntLength;
        mljpos[1] = m_MotorLightJntAngle1;
        mljpos[2] = m_MotorLightJntAngle2;

        return mljpos;
    }

    /**
     * Resetting the counter restarts the warm-up: the next 19 messages rebuild the tables again,
     * the 20th posts CONNECTION_ESTABLISHED again, and checkChanges resumes from the 21st.
     */
    @Override
    void connectionLost()
    {
        m_ConnectionEstablishedCounter = 0;

        super.connectionLost();
    }

    /**
     * Binds the proxy connection, re-creates the state collections and buffers, builds the
     * parameter tables, starts the reader thread, and then blocks until ten messages have arrived,
     * the connection is reported lost, or about 20 seconds pass. It returns normally in every
     * case, so the return itself does not tell a caller which of these happened.
     */
    @Override
    public void initialize(final UnitConnection connection)
    {
        // The connection has to be a ProxyConnection; any other UnitConnection makes this cast
        // throw ClassCastException.
        m_ProxyConnection = (ProxyConnection) connection;

        m_DispatchAlive = true;

        m_Listeners = new ArrayList<DentalUnitEventListener>();

        m_EventQueue = new LinkedList<DentalUnitEvent>();

        // These fields are re-created so that state from an earlier connection is dropped before
        // the new reader thread starts writing.
        m_DisplayData = new byte[4];

        m_OldErrors = new HashSet<Integer>();
        m_NewErrors = new HashSet<Integer>();

        m_UnitParameters = new Hashtable<Integer, Integer>();

        m_InstrumentCodeAndHistByPos = (Hashtable<Integer, Integer>[]) java.lang.reflect.Array.newInstance(
            Hashtable.class, 4);

        m_InstrumentParametersByHistory = (Hashtable<Integer, Integer>[]) java.lang.reflect.Array.newInstance(
            Hashtable.class, 8);

        m_ParameterInfo = new LinkedHashMap<Integer, ParameterInfo>();

        m_InstrumentParameterInfo = new LinkedHashMap<Integer, Map<Integer, ParameterInfo>>();

        m_Configuration = new Hashtable<Integer, Integer>();

        m_InstrumentName = new LinkedHashMap<Integer, String>();

        m_UnitName = "";

        m_cupMiscParamsEepromData = new byte[CUP_MISC_PARAMS_SIZE];

        m_instrEepromData = new byte[INSTR_PARAMS_SIZE];

        m_instrPositionData = new byte[INSTR_POSITION_SIZE];

        m_CUUChairPositionData = new byte[CUU_CHAIR_POS_SIZE];

        m_CUIChairPositionData = new byte[CUI_CHAIR_POS_SIZE];

        m_CUIBienAirPreset = new byte[CUI_BAMX_PARAMS_SIZE];

        m_opLightData = new byte[OP_LIGHT_DATA_SIZE];

        try
        {
            // A failure here jumps to the catch below, so neither the tables nor the reader thread
            // are set up. The name is also used in the thread name and by the settings transfer
            // monitor.
            m_UnitName = m_ProxyConnection.getUnitName();

            // The order matters: setParameterInitialValues seeds the tables from the descriptions
            // fillInParameterInfoTables has just registered.
            fillInParameterInfoTables();
            setParameterInitialValues();

            // Reader thread: it reads one message per round, parses it in handleInput, and then
            // delivers every queued event on this same thread.
            new Thread(null, new Runnable()
            {
                @Override
                @SuppressWarnings("synthetic-access")
                public void run()
                {
                    try
                    {
                        for (;;)
                        {
                            // The loop ends only when a kill request is set and the queue is
                            // empty, so events already queued are still delivered first.
                            if (m_KillDispatch && m_EventQueue.isEmpty())
                            {
                                break;
                            }
                            // A heartbeat is sent before each read.
                            m_ProxyConnection.heartBeat();
                            byte[] us = m_ProxyConnection.getUnitMessage();
                            // A null message counts as a lost connection; ConnectionAlreadyLost
                            // makes sure connectionLost runs once per outage.
                            if (us != null)
                            {
                                // Any real message re-enables loss reporting.
                                ConnectionAlreadyLost = false;
                                handleInput(us);
                            }
                            else
                            {
                                logger.info("PlanmecaCompactUnit: Connection lost on null data, already lost: "
                                    + ConnectionAlreadyLost);

                                if (!ConnectionAlreadyLost)
                                {
                                    ConnectionAlreadyLost = true;
                                    connectionLost();
                                }
                            }
                            // Events are delivered only after the message that produced them has
                            // been fully parsed and checkChanges has run.
                            while (!m_EventQueue.isEmpty())
                            {
                                DentalUnitEvent event = m_EventQueue.removeFirst();
                                // Listeners are visited from the last index to the first, so the
                                // most recently added listener receives each event first.
                                for (int i = m_Listeners.size() - 1; i >= 0; i--)
                                {
                                    DentalUnitEventListener el = m_Listeners.get(i);
                                    // Null entries in the listener list are skipped.
                                    if (el != null)
                                    {
                                        el.eventReceived(event);
                                    }
                                }
                            }
                        }
                    }
                    catch (RemoteException e)
                    {
                        // A RemoteException ends the reader thread; connectionLost still runs
                        // unless the loss had already been reported.
                        logger.warn(
                            "PlanmecaCompactUnit: Connection lost on exception, already lost: "
                                + ConnectionAlreadyLost, e);

                        if (!ConnectionAlreadyLost)
                        {
                            ConnectionAlreadyLost = true;
                            connectionLost();
                        }
                    }
                }
            }, "GARREREXPlanmecaCompactUnit " + m_UnitName).start();
            // 200 polls of 100 ms give roughly 20 seconds; counter goes negative after the 201st
            // completed sleep.
            int counter = 200;
            while (!m_ConnectionEstablished)
            {
                try
                {
                    Thread.sleep(100);
                    counter--;
                    if (ConnectionAlreadyLost || (counter < 0))
                    {
                        logger.info("PlanmecaCompactUnit:initialize:connection lost:"
                            + ConnectionAlreadyLost);
                        return;
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep is only logged. It skips the countdown for that round,
                    // and the wait continues.
                    logger.debug(e);
                }
            }

        }
        catch (RemoteException e)
        {
            logger.debug(e.toString(), e);
        }
    }

    /**
     * Error codes arrive one per message and are collected into a set until a message carries code
     * 0. On that 0, codes new to the set raise DIAGNOSTIC_CONDITION_ASSERTED and vanished ones
     * raise DIAGNOSTIC_CONDITION_NEGATED, then the collected set becomes the old one. Example:
     * codes 5, 7, 5, 0 assert 5 and 7 once; a following cycle 7, 0 negates 5 only.
     */
    private void checkErrors()
    {
        if (m_NewErrCode != 0)
        {
            m_NewErrors.add(m_NewErrCode);
        }
        else
        {
            // Equal sets mean no events, but the roll-over below still runs so the next cycle
            // starts empty.
            if (!m_NewErrors.equals(m_OldErrors))
            {
                for ( int i : m_NewErrors )
                {
                    if (!m_OldErrors.contains((i)))
                    {
                        postDentalUnitEvent(new DentalUnitEvent(this,
                            DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED, i, false));
                    }
                }
                for ( int i : m_OldErrors )
                {
                    if (!m_NewErrors.contains((i)))
                    {
                        postDentalUnitEvent(new DentalUnitEvent(this,
                            DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED, i, false));
                    }
                }
            }
            m_OldErrors.clear();
            m_OldErrors.addAll(m_NewErrors);
            m_NewErrors.clear();
        }
    }

    /**
     * Posts one event for each raised changed flag, or for every state value when postUpdateEvents
     * asked for it, then clears the flags. It also reports settings-transfer results and finishes
     * with the error cycle check. It is called only from handleInput, once per message after
     * warm-up.
     */
    private void checkChanges()
    {
        // Read once into a local so that every block below sees the same value.
        boolean all = m_UpdateAll;
        if (m_InstParamChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.INST_PARAM_CHANGED, 0, all));
            m_InstParamChanged = false;
        }

        if (m_DisplayDataChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.DISPLAY_DATA_CHANGED,
                m_DisplayDataInt, all));
            m_DisplayDataChanged = false;
        }

        if (m_IndicatorsChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.INDICATORS_CHANGED, m_Indicators,
                all));
            m_IndicatorsChanged = false;
        }

        if (m_OpLightLevelChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.OPLIGHT_LEVEL_CHANGED,
                m_OpLightLevel, all));
            m_OpLightLevelChanged = false;
        }

        if (m_SuctionChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SUCTION_CHANGED, m_Suction, all));
            m_SuctionChanged = false;
        }

        if (m_SeatHeightChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT, m_SeatHeight,
                all));
            m_SeatHeightChanged = false;
        }

        if (m_BackrestAngleChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CHAIR_BACKREST_ANGLE,
                m_BackrestAngle, all));
            m_BackrestAngleChanged = false;
        }

        if (m_LegrestAngleChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CHAIR_LEGREST_ANGLE,
                m_LegrestAngle, all));
            m_LegrestAngleChanged = false;
        }

        if (m_HeadrestPositionChanged || all)
        {
            // The headrest and motor-light events carry no value; listeners read the positions
            // through the getters.
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CHAIR_HEADREST_POSITION, 0, all));
            m_HeadrestPositionChanged = false;
        }

        if (m_MotorLightPositionChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CHAIR_MOTORLIGHT_POSITION, 0,
                all));
            m_MotorLightPositionChanged = false;
        }

        if (m_ActiveInstrumentChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.ACTIVE_INSTRUMENT_CHANGED,
                m_ActiveInstrumentHistory, all));
            m_ActiveInstrumentChanged = false;
        }

        if (m_HelpCodeChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.HELP_CODE_CHANGED, m_HelpCode, all));
            m_HelpCodeChanged = false;
        }

        if (m_ServiceModeChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SERVICE_MODE_CHANGED, m_ServiceMode,
                all));
            m_ServiceModeChanged = false;
        }

        if (m_InstPowerLevelChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.INSTRUMENT_POWER_LEVEL,
                m_InstPowerLevel, all));
            m_InstPowerLevelChanged = false;
        }

        if (m_SyringeActiveChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SYRINGE_ACTIVE_CHANGED,
                m_SyringeActive, all));
            m_SyringeActiveChanged = false;
        }

        if (m_ActiveInstWaterChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SPRAY_WATER_CHANGED,
                m_ActiveInstWater, all));
            m_ActiveInstWaterChanged = false;
        }

        if (m_ActiveInstAirChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SPRAY_AIR_CHANGED, m_ActiveInstAir,
                all));
            m_ActiveInstAirChanged = false;
        }

        if (m_WcStateChanged || all)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED,
                m_WcState, all));
            m_WcStateChanged = false;
        }

        // Version changes, debug messages and transfer results are not repeated when
        // postUpdateEvents requests a full update.
        if (m_UnitSWVersionChanged)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.FIRMWARE_VERSION_CHANGED, 0, false));
            m_UnitSWVersionChanged = false;
        }

        if (m_DebugMsgChanged && m_DebugMsg != null && m_DebugMsg.length > 0)
        {
            // The first stored debug byte is the count of data bytes; it is passed as the event
            // value.
            int byteCount = m_DebugMsg[0];

            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.DEBUG_MESSAGE_CHANGED, byteCount,
                false));
            m_DebugMsgChanged = false;
        }

        // Check whether settings transfer success or failed
        if (m_transferMonitor != null)
        {
            // The monitor is polled here; once a final status is reported it is dropped, so each
            // transfer produces exactly one result event.
            int status = m_transferMonitor.getTransferStatus();
            if (status == SettingsTransferMonitor.TRANSFER_FAILED)
            {
                postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED, 0,
                    false));
                m_transferMonitor = null;
            }
            else if (status == SettingsTransferMonitor.TRANSFER_SUCCESS)
            {
                postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS, 0,
                    false));
                m_transferMonitor = null;
            }
        }

        // Runs after the state events, so diagnostic events follow them in the queue.
        checkErrors();

        m_UpdateAll = false;
    }

    /**
     * Only marks the request. The events are posted by the next checkChanges call, so none appear
     * before warm-up has ended.
     */
    @Override
    public void postUpdateEvents()
    {
        m_UpdateAll = true;
    }

    /**
     * Stores b as a byte at index i and returns true only when the stored byte actually changed.
     */
    private static boolean setDisplayData(final byte[] data, final int i, final int b)
    {
        if (data[i] == ((byte) b))
        {
            return false;
        }
        data[i] = (byte) b;
        return true;
    }

    /**
     * Keeps the raw segment bytes 8 to 11 for getDisplayData and builds a packed word from bytes
     * 12 to 16. Only the raw bytes decide whether DISPLAY_DATA_CHANGED is raised.
     */
    private void parseDisplay7SegData(final byte[] line)
    {
        /* 7-segment */
        m_DisplayDataChanged |= setDisplayData(m_DisplayData, 0, line[8]);
        m_DisplayDataChanged |= setDisplayData(m_DisplayData, 1, line[9]);

        m_DisplayDataChanged |= setDisplayData(m_DisplayData, 2, line[10]);
        m_DisplayDataChanged |= setDisplayData(m_DisplayData, 3, line[11]);

        // Each of bytes 12 to 15 gives its low seven bits, and byte 16 later supplies the eighth
        // bit of each. Example: 0x06, 0x5B, 0x4F, 0x66 with byte 16 = 0x01 gives 0x065B4FE6.
        m_DisplayDataInt = ((line[12] & 0x7F) << 24) | ((line[13] & 0x7F) << 16) | ((line[14] & 0x7F) << 8)
            | ((line[15] & 0x7F));

        // Bit 3 of byte 16 belongs to byte 12 (word bit 31), bit 2 to byte 13, bit 1 to byte 14
        // and bit 0 to byte 15.
        if ((line[16] & 0x08) != 0)
        {
            m_DisplayDataInt |= 0x80000000;
        }

        if ((line[16] & 0x04) != 0)
        {
            m_DisplayDataInt |= 0x00800000;
        }

        if ((line[16] & 0x02) != 0)
        {
            m_DisplayDataInt |= 0x00008000;
        }

        if ((line[16] & 0x01) != 0)
        {
            m_DisplayDataInt |= 0x00000080;
        }
    }

    /**
     * Byte 18 is the low byte, byte 17 the middle byte and byte 19 the high byte. Example: 17 =
     * 0x01, 18 = 0x02, 19 = 0x03 gives 0x030102.
     */
    private void parseIndicators(final byte[] line)
    {
        int old = m_Indicators;
        m_Indicators = ((line[17] & 0xFF) * 0x000100) + ((line[18] & 0xFF)) + ((line[19] & 0xFF) * 0x010000);
        m_IndicatorsChanged |= (old != m_Indicators);
    }

    /**
     * Suction is bit 0x10 of byte 129, stored as 0 or 16, and published as unit parameter 43. It
     * is parsed only in set-2 messages.
     */
    private void parseMiscStatusStateInformation(final byte[] line)
    {
        int old = m_Suction;
        m_Suction = (line[129] & 0x10);
        m_SuctionChanged |= (old != m_Suction);
        // The flag stays raised until checkChanges, so the parameter is rewritten on every message
        // until then.
        if (m_SuctionChanged)
        {
            m_UnitParameters.put(43, m_Suction);
        }
    }

    /**
     * Byte 21 is taken as a signed byte and published as unit parameter 19.
     */
    private void parseOpLight(final byte[] line)
    {
        int old = m_OpLightLevel;
        m_OpLightLevel = line[21];
        m_OpLightLevelChanged |= (old != m_OpLightLevel);
        if (m_OpLightLevelChanged)
        {
            m_UnitParameters.put(19, m_OpLightLevel);
        }
    }

    /**
     * The high byte 23 is signed and the low byte 24 unsigned. Example: 0x04, 0xD2 gives raw 1234
     * and height (1234 + 5) / 10 = 123.
     */
    private void parseSeatPosition(final byte[] line)
    {
        int old = m_SeatHeight;
        m_SeatHeight = (line[23] * 0x100 + (line[24] & 0xFF) + 5) / 10;
        // A change event is raised only when bit 0 or 1 of byte 22 is set, while unit parameter 21
        // follows every change regardless.
        if (((line[22] & 3) != 0))
        {
            m_SeatHeightChanged |= (old != m_SeatHeight);
        }
        if (m_SeatHeight != old)
        {
            m_UnitParameters.put(21, m_SeatHeight);
        }
    }

    /**
     * Backrest and legrest both use bits 0x0C of byte 22 to gate their events; their parameters
     * (22 and 25) follow every change.
     */
    private void parseBackrestPosition(final byte[] line)
    {
        int old = m_BackrestAngle;
        m_BackrestAngle = (line[25] * 0x100 + (line[26] & 0xFF));
        if ((line[22] & 0xC) != 0)
        {
            m_BackrestAngleChanged |= (old != m_BackrestAngle);
        }
        if (m_BackrestAngle != old)
        {
            m_UnitParameters.put(22, m_BackrestAngle);
        }
    }

    private void parseLegrestPosition(final byte[] line)
    {
        int old = m_LegrestAngle;
        m_LegrestAngle = (line[27] * 0x100 + (line[28] & 0xFF));
        if (((line[22] & 0xC) != 0))
        {
            m_LegrestAngleChanged |= (old != m_LegrestAngle);
        }
        if (m_LegrestAngle != old)
        {
            m_UnitParameters.put(25, m_LegrestAngle);
        }
    }

    /**
     * Headrest values are scaled as they are read. A change event needs bit 0x10 of byte 22 and a
     * non-zero length, while parameters 30 to 33 are updated on any change.
     */
    private void parseHeadrestPosition(final byte[] line)
    {
        int oldl = m_HeadrestLength;
        int oldlo = m_HeadrestLengthOffset;
        int oldh = m_HeadrestHeight;
        int olda = m_HeadrestAngle;

        // Byte 29 is unsigned, but bytes 30 to 32 are signed. Example: byte 29 = 150 and byte 31 =
        // 20 give length 300 and angle 100, read later as 10.0 degrees.
        m_HeadrestLength = ((line[29] & 0xFF) * 2);
        m_HeadrestLengthOffset = (line[30] * 2);
        m_HeadrestHeight = line[32];
        m_HeadrestAngle = (line[31] * 5);
        if (((line[22] & 0x10) != 0) && (m_HeadrestLength != 0))
        {
            m_HeadrestPositionChanged |= (oldl != m_HeadrestLength);
            m_HeadrestPositionChanged |= (oldlo != m_HeadrestLengthOffset);
            m_HeadrestPositionChanged |= (oldh != m_HeadrestHeight);
            m_HeadrestPositionChanged |= (olda != m_HeadrestAngle);
        }

        if (m_HeadrestLength != oldl)
        {
            m_UnitParameters.put(30, m_HeadrestLength);
        }
        if (m_HeadrestLengthOffset != oldlo)
        {
            m_UnitParameters.put(31, m_HeadrestLengthOffset);
        }
        if (m_HeadrestHeight != oldh)
        {
            m_UnitParameters.put(33, m_HeadrestHeight);
        }
        if (m_HeadrestAngle != olda)
        {
            m_UnitParameters.put(32, m_HeadrestAngle);
        }
    }

    /**
     * Signed 16-bit length, angle and height from bytes 61 to 66. Events are gated on bit 0x20 of
     * byte 22, and parameters 34 to 36 follow every change.
     */
    private void parseMotorLightPosition(final byte[] line)
    {
        int oldl = m_MotorLightLength;
        int olda = m_MotorLightAngle;
        int oldh = m_MotorLightHeight;

        m_MotorLightLength = ((line[61] * 0x100) + (line[62] & 0xFF));

        m_MotorLightAngle = ((line[63] * 0x100) + (line[64] & 0xFF));

        m_MotorLightHeight = ((line[65] * 0x100) + (line[66] & 0xFF));

        if ((line[22] & 0x20) != 0)
        {
            m_MotorLightPositionChanged |= (oldl != m_MotorLightLength);
            m_MotorLightPositionChanged |= (oldh != m_MotorLightHeight);
            m_MotorLightPositionChanged |= (olda != m_MotorLightAngle);
        }

        if (m_MotorLightLength != oldl)
        {
            m_UnitParameters.put(34, m_MotorLightLength);
        }
        if (m_MotorLightHeight != oldh)
        {
            m_UnitParameters.put(35, m_MotorLightHeight);
        }
        if (m_MotorLightAngle != olda)
        {
            m_UnitParameters.put(36, m_MotorLightAngle);
        }
    }

    /**
     * Joint values from bytes 67 to 72 share the motor-light change flag and the 0x20 gate;
     * parameters 37 to 39 follow every change.
     */
    private void parseMotorLightJointPosition(final byte[] line)
    {
        int oldl = m_MotorLightJntLength;
        int olda2 = m_MotorLightJntAngle2;
        int olda1 = m_MotorLightJntAngle1;

        m_MotorLightJntLength = ((line[67] * 0x100) + (line[68] & 0xFF));
        m_MotorLightJntAngle1 = ((line[69] * 0x100) + (line[70] & 0xFF));
        m_MotorLightJntAngle2 = ((line[71] * 0x100) + (line[72] & 0xFF));

        if ((line[22] & 0x20) != 0)
        {
            m_MotorLightPositionChanged |= (oldl != m_MotorLightJntLength);
            m_MotorLightPositionChanged |= (olda1 != m_MotorLightJntAngle1);
            m_MotorLightPositionChanged |= (olda2 != m_MotorLightJntAngle2);
        }

        if (m_MotorLightJntLength != oldl)
        {
            m_UnitParameters.put(37, m_MotorLightJntLength);
        }
        if (m_MotorLightJntAngle1 != olda1)
        {
            m_UnitParameters.put(38, m_MotorLightJntAngle1);
        }
        if (m_MotorLightJntAngle2 != olda2)
        {
            m_UnitParameters.put(39, m_MotorLightJntAngle2);
        }
    }

    /**
     * Re-evaluated on every message, so a byte 3 other than 0x02 or 0x04 drops the type back to 0
     * for that message.
     */
    private void parseUnitUOrNotUType(final byte[] line)
    {
        m_UnitType = 0; // unknown type
        if (line[3] == 0x04)
        {
            m_UnitType = 2; // Compact UUC
        }
        else if (line[3] == 0x02)
        {
            m_UnitType = 1; // Compact UIC
        }
        if (m_UnitType == 0)
        {
            logger.info("Unknown unit type: " + m_UnitType + "  \n");
        }

    }

    /**
     * Byte 73 is signed. The flag is shared with the position parser, so a code change also makes
     * parseActiveInstrumentPosition reload the history slot.
     */
    private void parseActiveInstrumentCode(final byte[] line)
    {
        int old = m_ActiveInstrumentCode;
        m_ActiveInstrumentCode = line[73];
        m_ActiveInstrumentChanged |= (old != m_ActiveInstrumentCode);
        if (m_ActiveInstrumentChanged)
        {
            m_UnitParameters.put(8, m_ActiveInstrumentCode);
        }
    }

    /**
     * Byte 74 becomes a position: 0 gives -1, 1 to 4 give 0 to 3, and any value with high bits
     * set, or above 4, gives -1. Example: 3 gives position 2, while 0x12 gives -1.
     */
    private void parseActiveInstrumentPosition(final byte[] line)
    {
        int old = m_ActiveInstrumentPosition;
        if ((line[74] & 0xF0) == 0 && line[74] <= m_InstrumentCodeAndHistByPos.length)
        {
            m_ActiveInstrumentPosition = (line[74] - 1);
        }
        else
        {
            // No single active instrument position
            m_ActiveInstrumentPosition = (-1);
        }

        // While this flag is raised, the position, the history slot from the position table and
        // parameters 9 and 29 are refreshed on every set-3 message.
        m_ActiveInstrumentChanged |= (old != m_ActiveInstrumentPosition);
        if (m_ActiveInstrumentChanged)
        {
            m_UnitParameters.put(9, m_ActiveInstrumentPosition);
            if (m_ActiveInstrumentPosition < 0)
            {
                m_ActiveInstrumentHistory = (-1);
            }
            else
            {
                m_ActiveInstrumentHistory = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
                    .get(29);
            }

            m_UnitParameters.put(29, m_ActiveInstrumentHistory);
        }
    }

    /**
     * Help code is the unsigned byte 37.
     */
    private void parseHelpCode(final byte[] line)
    {
        int old = m_HelpCode;
        m_HelpCode = line[37] & 0xFF;
        m_HelpCodeChanged |= (old != m_HelpCode);
    }

    /**
     * Unsigned big-endian 16-bit value from bytes 38 and 39; checkErrors consumes it.
     */
    private void parseErrorCode(final byte[] line)
    {
        /* new errorCode */
        m_NewErrCode = ((line[38] & 0xFF) * 0x000100) + ((line[39] & 0xFF));
    }

    /**
     * Service mode uses a signed high byte 137 and an unsigned low byte 138.
     */
    private void parseServiceMode(final byte[] line)
    {
        int old = m_ServiceMode;
        m_ServiceMode = line[137] * 0x100 + (line[138] & 0xFF);

        m_ServiceModeChanged |= (old != m_ServiceMode);
    }

    /**
     * Uses the active instrument code from an earlier set-3 message, because handleInput calls
     * this before parseActiveInstrumentCode. Code 19 always reports 0, code 15 ten times byte 40,
     * code 23 a value derived from RPM, and any other code the signed byte 40 as is.
     */
    private void parseInstPower(final byte[] line)
    {
        int old = m_InstPowerLevel;
        m_InstPowerLevel = 0;
        m_InstPowerLevelRPM = 0;
        if (m_ActiveInstrumentCode == 19)
        {
            m_InstPowerLevel = 0;
        }
        else if (m_ActiveInstrumentCode == 15)
        {
            m_InstPowerLevel = line[40] * 10;
        }
        else if (m_ActiveInstrumentCode == 23)
        {
            // For code 23, RPM is the unsigned byte times 200 and power is half the byte, raised
            // to 1 when the byte is non-zero. Example: 150 gives 30000 RPM and power 75; 1 gives
            // 200 RPM and power 1 instead of 0.
            m_InstPowerLevelRPM = ((line[40] & 0xFF) * 200);
            m_InstPowerLevel = ((line[40] & 0xFF) / 2);
            if ((m_InstPowerLevel == 0) && ((line[40] & 0xFF) > 0))
            {
                m_InstPowerLevel = 1;
            }

        }
        else
        {
            m_InstPowerLevel = line[40];
        }
        m_InstPowerLevelChanged |= (old != m_InstPowerLevel);
        // Parameters 20 and 42 are refreshed only while the power value is flagged as changed; an
        // RPM change alone does not rewrite parameter 42.
        if (m_InstPowerLevelChanged)
        {
            m_UnitParameters.put(20, m_InstPowerLevel);
            m_UnitParameters.put(42, m_InstPowerLevelRPM);
        }
    }

    /**
     * Camera requests come from byte 41. Bits 0x01 and 0x02 post save and freeze requests
     * immediately on every message that has them set. Bits 0xF8 form the control value (parameter
     * 26), and bits 0x60 decide whether the camera is active.
     */
    private void parseIntraCam(final byte[] line)
    {
        int old = m_IntraCamControl;
        boolean oldca = m_CameraActive;

        m_IntraCamControl = 0;
        int icam = ((line[41] & 0xFF));
        // These events are not edge-triggered, so a bit that stays set over several messages posts
        // one request per message.
        if ((icam & 0x01) != 0)
        {
            // Camera SAVE requested!
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.IMAGE_SAVE_REQUEST, 0, false));
            logger.debug("Intracam SAVE requested!");
        }
        if ((icam & 0x02) != 0)
        {
            // Camera FREEZE requested!
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST, 0,
                false));
            logger.debug("Intracam FREEZE requested!");
        }
        m_IntraCamControl = (icam & 0xF8);
        m_IntraCamControlChanged |= (old != m_IntraCamControl);
        if (m_IntraCamControlChanged)
        {
            m_UnitParameters.put(26, m_IntraCamControl);
        }

        if (((icam & 0x60)) != 0)
        {
            m_CameraActive = true;
        }
        else
        {
            m_CameraActive = false;
        }
        // XOR is true only when the active state flipped since the previous message.
        m_CameraActiveChanged |= (oldca ^ m_CameraActive);
        if (m_CameraActiveChanged)
        {
            if (m_CameraActive)
            {
                postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CAMERA_ACTIVATED,
                    m_IntraCamControl, false));
                logger.debug("Intracam ACTIVATED");
            }
            if (!m_CameraActive)
            {
                postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CAMERA_DEACTIVATED,
                    m_IntraCamControl, false));
                logger.debug("Intracam INACTIVATED");
            }
            // Cleared here because checkChanges has no camera block; the activation event has
            // already been queued above.
            m_CameraActiveChanged = false; // Done just once
        }

    }

    /**
     * Syringe activity is bit 0x40 of byte 42. The flag is assigned, not OR-ed, so it reflects
     * only the comparison with the previous message.
     */
    private void parseSyringes(final byte[] line)
    {
        int b = line[42];
        int old = m_SyringeActive;
        m_SyringeActive = ((b & 0x40) != 0 ? 1 : 0);
        m_SyringeActiveChanged = (old != m_SyringeActive);
        if (m_SyringeActiveChanged)
        {
            m_UnitParameters.put(23, m_SyringeActive);
        }

    }

    /**
     * A non-zero byte 51 switches keypad detection to that byte for good; a zero switches back to
     * the byte-123 fallback in parseUnitSimulChairMuxType.
     */
    private void parseKeyboardType(final byte[] line)
    {
        int branch1 = line[51] & 0xFF;

        if (branch1 == 0)
        {
            // Use old info to define keyboard type

            m_UseNewKeyboardByte = false;
        }
        else
        {
            // Use this info to define keyboard type

            m_UseNewKeyboardByte = true;
            m_CompactBranch1KeypadType = branch1;
        }
    }

    /**
     * Scaler codes get water even without the spray-on and dry-mode conditions in parseInstWater,
     * and handleScalerSprayWater picks their stored water value.
     */
    private static boolean isScalerInstrument(int instrumentCode)
    {
        boolean result = false;

        if ((instrumentCode == 15)
            || (instrumentCode == 16)
            || (instrumentCode == 18)
            || (instrumentCode == 101)
            || (instrumentCode == 106)
            || (instrumentCode == 107)
            || (instrumentCode == 119)
            || (instrumentCode == 123)
            || (instrumentCode == 124))
        {
            result = true;
        }

        return result;
    }

    /**
     * Reports the water value of the instrument in use. It needs a valid active position and power
     * above 0, then follows the position's history slot to its record: water is parameter 1 when
     * the dry flag (10) is off and spray (17) is on, or always for scaler codes, otherwise 0. With
     * no instrument in use the value drops to 0.
     */
    private void parseInstWater()
    {
        if (m_ActiveInstrumentPosition >= 0 && m_InstPowerLevel > 0)
        {
            int old = m_ActiveInstWater;
            int history = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
                .get(29);
            Hashtable<Integer, Integer> t = getInstParamsByHistory(history);
            // For a history slot outside 0 to 7 the lookup yields null, and the previous water
            // value is kept.
            if (t != null)
            {
                int dryMode = t.get(10);
                int sprayOn = t.get(17);
                int instrumentCode = t.get(8);

                if ((dryMode == 0 && sprayOn == 1) || isScalerInstrument(instrumentCode))
                {
                    m_ActiveInstWater = t.get(1);
                }
                else
                {
                    m_ActiveInstWater = 0;
                }
            }
            // Assigned, not OR-ed, so only the latest comparison counts.
            m_ActiveInstWaterChanged = (old != m_ActiveInstWater);
        }
        else
        { // No instrument in use
            // The flag is computed before zeroing, so only the first idle message after use raises
            // it.
            m_ActiveInstWaterChanged = (m_ActiveInstWater != 0);
            m_ActiveInstWater = 0;
        }
    }

    /**
     * Same path as parseInstWater, but air is parameter 2 whenever spray (17) is on, with no
     * dry-mode or scaler rule.
     */
    private void parseInstAir()
    {
        if (m_ActiveInstrumentPosition >= 0 && m_InstPowerLevel > 0)
        {
            int old = m_ActiveInstAir;
            int history = m_InstrumentCodeAndHistByPos[m_ActiveInstrumentPosition]
                .get(29);
            Hashtable<Integer, Integer> t = getInstParamsByHistory(history);
            if (t != null)
            {
                int sprayOn = t.get(17);
                if (sprayOn == 1)
                {
                    m_ActiveInstAir = t.get(2);
                }
                else
                {
                    m_ActiveInstAir = 0;
                }
            }
            m_ActiveInstAirChanged = (old != m_ActiveInstAir);
        }
        else
        { // No instrument in use
            m_ActiveInstAirChanged = (m_ActiveInstAir != 0);
            m_ActiveInstAir = 0;
        }
    }

    /**
     * Writes the value unless an equal one is already stored, and returns true when it wrote. A
     * missing entry therefore always counts as a change. Example: a stored 5 with value 5 returns
     * false; a stored 5 with 6, or no entry, returns true.
     */
    private static boolean setInstParam(Hashtable<Integer, Integer> instrParamsTable, int paramName, int value)
    {
        Object oldValue = instrParamsTable.get(paramName);
        if (oldValue != null && oldValue.equals(value))
        {
            return false;
        }

        instrParamsTable.put(paramName, value);
        return true;
    }

    /**
     * Unboxing a missing entry throws NullPointerException; the plugged-in loops catch this.
     */
    private static int getInstParam(Hashtable<Integer, Integer> ip, final int pn)
    {
        return ip.get(pn);
    }

    /**
     * Returns null for slots outside 0 to 7 instead of throwing.
     */
    private Hashtable<Integer, Integer> getInstParamsByHistory(final int history)
    {
        if (history < 0 || history >= m_InstrumentParametersByHistory.length)
        {
            return null;
        }
        return m_InstrumentParametersByHistory[history];
    }

    /**
     * Decodes bytes 140 to 147 into the four position tables, then recomputes the plugged-in flag
     * (parameter 24) of all eight history slots from the slots that the positions name. Any flag
     * difference raises both the instrument-parameter flag and the active-instrument flag, so the
     * next set-3 message reloads the active history.
     */
    private void parseInstrumentCodeAndHistoryByPosition(final byte[] line)
    {
        int b = 140;

        {
            // Pairs are stored in reverse: bytes 140/141 go to position 3, 142/143 to 2, 144/145
            // to 1, and 146/147 to 0. Each pair is a code and a history slot.
            Hashtable<Integer, Integer> t = m_InstrumentCodeAndHistByPos[3];
            m_InstParamChanged |= setInstParam(t, 8, line[b + 0]);
            m_InstParamChanged |= setInstParam(t, 29, line[b + 1]);
        }

        {
            Hashtable<Integer, Integer> t = m_InstrumentCodeAndHistByPos[2];
            m_InstParamChanged |= setInstParam(t, 8, line[b + 2]);
            m_InstParamChanged |= setInstParam(t, 29, line[b + 3]);
        }

        {
            Hashtable<Integer, Integer> t = m_InstrumentCodeAndHistByPos[1];
            m_InstParamChanged |= setInstParam(t, 8, line[b + 4]);
            m_InstParamChanged |= setInstParam(t, 29, line[b + 5]);
        }

        {
            Hashtable<Integer, Integer> t = m_InstrumentCodeAndHistByPos[0];
            m_InstParamChanged |= setInstParam(t, 8, line[b + 6]);
            m_InstParamChanged |= setInstParam(t, 29, line[b + 7]);
        }

        int[] oldpluggedin = new int[8];
        int[] newpluggedin = new int[8];

        // fill the plugged-in flags
        for (int loop = 0; loop < 8; loop += 1)
        {
            Hashtable<Integer, Integer> t2 = m_InstrumentParametersByHistory[loop];
            try
            {
                // A missing flag reads as 0 here and as -1 in the second pass, so a slot that
                // first gains an entry counts as changed.
                oldpluggedin[loop] = getInstParam(t2, 24);
            }
            catch (Exception e)
            {
                oldpluggedin[loop] = 0;
            }
            // All flags are cleared first, then set again only for slots referenced below; the
            // return values are ignored because the arrays decide what changed.
            setInstParam(t2, 24, 0);
        }

        // Only history values 0 to 7 are used. Example: positions naming slots 2 and 5 leave
        // exactly those two flags at 1.
        if (line[b + 1] >= 0 && line[b + 1] < m_InstrumentParametersByHistory.length)
        {
            Hashtable<Integer, Integer> t2 = m_InstrumentParametersByHistory[(line[b + 1])];
            setInstParam(t2, 24, 1);
        }
        if (line[b + 3] >= 0 && line[b + 3] < m_InstrumentParametersByHistory.length)
        {
            Hashtable<Integer, Integer> t2 = m_InstrumentParametersByHistory[(line[b + 3])];
            setInstParam(t2, 24, 1);
        }
        if (line[b + 5] >= 0 && line[b + 5] < m_InstrumentParametersByHistory.length)
        {
            Hashtable<Integer, Integer> t2 = m_InstrumentParametersByHistory[(line[b + 5])];
            setInstParam(t2, 24, 1);
        }
        if (line[b + 7] >= 0 && line[b + 7] < m_InstrumentParametersByHistory.length)
        {
            Hashtable<Integer, Integer> t2 = m_InstrumentParametersByHistory[(line[b + 7])];
            setInstParam(t2, 24, 1);
        }

        for (int loop = 0; loop < 8; loop += 1)
        {
            Hashtable<Integer, Integer> t2 = m_InstrumentParametersByHistory[loop];
            try
            {
                newpluggedin[loop] = getInstParam(t2, 24);
            }
            catch (Exception e)
            {
                newpluggedin[loop] = -1;
            }
        }
        for (int loop = 0; loop < 8; loop += 1)
        {
            if (oldpluggedin[loop] != newpluggedin[loop])
            {
                m_InstParamChanged = true;
                m_ActiveInstrumentChanged = true;
            }
        }

    }

    /**
     * Decodes history record n (0 to 7) from bytes 75 + 10 * n to 84 + 10 * n into that slot's
     * table, raising m_InstParamChanged when any value differs. Example: n = 3 reads bytes 105 to
     * 114.
     */
    private void parseInstrumentParameterByHistory(final byte[] line, final int n)
    {
        int b = 75 + n * 10;

        if (n < 0)
        {
            logger
                .debug("Error in "
                    + new Exception().getStackTrace()[0].getMethodName() + ": n<0");
        }
        if (n > 7)
        {
            logger.debug("Error in "
                + new Exception().getStackTrace()[0].getMethodName() + ": n>7");
        }

        Hashtable<Integer, Integer> t = m_InstrumentParametersByHistory[n];

        // 44 and 45 are always 1 and 0, so after the first write they never count as a change.
        m_InstParamChanged |= setInstParam(t, 44, 1);
        m_InstParamChanged |= setInstParam(t, 45, 0);
        // Byte 0: the low five bits are the instrument code, the top three bits the special drive
        // mode. Example: 0x57 gives code 23 and mode 2.
        m_InstParamChanged |= setInstParam(t, 8, (line[b + 0] & 0x1F));
        // Byte 1: bits 0x83 are the position, bits 2 to 6 the auto-reverse time. Example: 0x29
        // gives position 0x01 and time (0x28 >> 2) * 2 = 20.
        m_InstParamChanged |= setInstParam(t, 9, (line[b + 1] & 0x83));

        // For scaler codes the water value depends on the spray and dry flags; for other codes the
        // result is -1 and byte 2 is used directly.
        int sprayWater = handleScalerSprayWater(line, n);
        if (sprayWater == -1)
        {
            sprayWater = line[b + 2]; // not scaler -> use value from data
                                            // packet
        }

        m_InstParamChanged |= setInstParam(t, 1, sprayWater);
        m_InstParamChanged |= setInstParam(t, 2, line[b + 3]);
        m_InstParamChanged |= setInstParam(t, 3, line[b + 4]);
        m_InstParamChanged |= setInstParam(t, 4, line[b + 5]);
        m_InstParamChanged |= setInstParam(t, 5, line[b + 6]);
        m_InstParamChanged |= setInstParam(t, 6, line[b + 7]);
        // Byte 7 feeds both the curing time (6) and the torque limit (28).
        m_InstParamChanged |= setInstParam(t, 28, line[b + 7]);

        m_InstParamChanged |=
            setInstParam(t, 47,
                (line[b + 0] & 0xE0) >> 5);
        m_InstParamChanged |=
            setInstParam(t, 46,
                ((line[b + 1] & 0x7C) >> 2) * 2);

        // For code 23, byte 8 is an unsigned step index mapped piecewise onto RPM, each range
        // continuing the previous one. Examples: 5 gives 140, 12 gives 220, 27 gives 550, 50 gives
        // 2800, 91 gives 40000; any value above 91 is treated as 40000.
        if ((line[b + 0] & 0x1F) == 23)
        {
            int value = line[b + 8] & 0xFF;
            if (value == 0)
            {
                value = 0;
            }
            else if (value <= 11)
            {
                value = ((value + 9) * 10); // 100 - 200
            }
            else if (value <= 26)
            {
                value = ((value - 1) * 20); // 220-500
            }
            else if (value <= 36)
            {
                value = ((value - 16) * 50); // 550-1000
            }
            else if (value <= 46)
            {
                value = ((value - 26) * 100); // 1100-2000
            }
            else if (value <= 61)
            {
                value = ((value - 36) * 200); // 2200-5000
            }
            else if (value <= 71)
            {
                value = ((value - 51) * 500); // 5500-10000
            }
            else if (value <= 81)
            {
                value = ((value - 61) * 1000); // 11000-20000
            }
            else if (value <= 91)
            {
                value = ((value - 71) * 2000); // 22000-40000

            }
            else
            {
                value = 40000; // This should not be possible but just in case..

            }
            m_InstParamChanged |= setInstParam(t, 40, value);
        }
        else
        {
            // For every other code, byte 8 is the signed power limit in percent (parameter 7).
            m_InstParamChanged |= setInstParam(t, 7, line[b + 8]);
        }

        // Byte 9 holds the flags: 0x80 torque limit, 0x40 dry mode, 0x20 sterile, 0x10 auto chip
        // blow, 0x08 RPM or power limit, 0x04 light, 0x02 quick start and reverse, 0x01 spray.
        int fb = line[b + 9];
        m_InstParamChanged |= setInstParam(t, 27, ((fb & 0x80) != 0 ? 1 : 0));
        m_InstParamChanged |= setInstParam(t, 10, ((fb & 0x40) != 0 ? 1 : 0));
        m_InstParamChanged |= setInstParam(t, 11, ((fb & 0x20) != 0 ? 1 : 0));
        m_InstParamChanged |= setInstParam(t, 12, ((fb & 0x10) != 0 ? 1 : 0));
        if ((line[b + 0] & 0x1F) == 23)
        {
            m_InstParamChanged |= setInstParam(t, 41, ((fb & 0x08) != 0 ? 1 : 0));
        }
        else
        {
            m_InstParamChanged |= setInstParam(t, 13, ((fb & 0x08) != 0 ? 1 : 0));
        }
        m_InstParamChanged |= setInstParam(t, 14, ((fb & 0x04) != 0 ? 1 : 0));
        // Bit 0x02 sets both parameter 16 and parameter 15, so the two always carry the same
        // value.
        m_InstParamChanged |= setInstParam(t, 16, ((fb & 0x02) != 0 ? 1 : 0));
        m_InstParamChanged |= setInstParam(t, 15, ((fb & 0x02) != 0 ? 1 : 0));
        m_InstParamChanged |= setInstParam(t, 17, ((fb & 0x01) != 0 ? 1 : 0));
    }

    /**
     * Returns -1 for non-scaler codes so that the caller falls back to byte 2. For scalers it
     * returns byte 2 in wet spray, byte 4 in dry spray, or 0 when spray is off. It recomputes the
     * record offset from n the same way as its caller.
     */
    private static int handleScalerSprayWater(final byte[] line, final int n)
    {
        int b = 75 + n * 10;
        int instrumentCode = (line[b + 0] & 0x1F);
        int sprayWater = -1;

        if (isScalerInstrument(instrumentCode))
        {

            int fb = line[b + 9];

            int sprayOn = ((fb & 0x01) != 0 ? 1 : 0);
            int dryMode = ((fb & 0x40) != 0 ? 1 : 0);

            if ((dryMode == 0) && (sprayOn == 1))
            {
                // Determine water value for wet mode spray
                sprayWater = line[b + 2];

            }
            else if ((dryMode == 1) && (sprayOn == 1))
            {
                // Determine water value for dry mode spray
                sprayWater = line[b + 4];

            }
            else
            {
                // Determine water value as zero as spray is off
                sprayWater = 0;
            }
        }

        return sprayWater;
    }

    /**
     * Copies a debug block that starts at byte 73, made of a count byte, type, subtype and count
     * data bytes, when it differs from the stored block. Example: byte 73 = 10 gives 13 bytes,
     * read from 73 to 85. Blocks longer than 87 bytes (160 - 73) are cut to 87.
     */
    private void handleDebugDataset(final byte[] line)
    {
        final int INDEXED_SET_OFFSET = 73;
        final int DEFAULT_MSG_SIZE = 160;
        final int MAX_INDEXED_SET_SIZE = DEFAULT_MSG_SIZE - INDEXED_SET_OFFSET;

        int bytesToRead = line[INDEXED_SET_OFFSET] & 0xFF;
        if ((bytesToRead > 0))
        {
            int msgSize = bytesToRead + 3; // add 3 to take into account the
                                           // diagnostic debug message header
            if (msgSize > MAX_INDEXED_SET_SIZE)
            {
                // for some reason we would be reading too much, this should NOT
                // happen
                // but just in case...
                msgSize = MAX_INDEXED_SET_SIZE;
            }

            // check if the contents of the current byte buffer are different
            // compared to what we have but already read
            if (m_DebugMsg == null)
            {
                // null => not yet initialized, update is needed
                m_DebugMsgChanged = true;
            }
            else if (m_DebugMsg.length == msgSize)
            {
                // the message lengths are the same, now check byte-by-byte for
                // differences
                int i;
                // Compares only when the lengths match; a length change counts as a difference
                // without comparing bytes.
                for (i = 0; i < m_DebugMsg.length; ++i)
                {
                    byte newByte = line[INDEXED_SET_OFFSET + i];
                    if (m_DebugMsg[i] != newByte)
                    {
                        // a change is detected, so signal the change!
                        m_DebugMsgChanged = true;
                        break;
                    }
                }
            }
            else
            {
                // message length has changed => force update!
                m_DebugMsgChanged = true;
            }

            // update the dataset if needed
            if (m_DebugMsgChanged)
            {
                // A new array is allocated rather than reused, because the length can change
                // between messages.
                m_DebugMsg = new byte[msgSize]; // allocate new dataset based on
                                                // PMU message
                System.arraycopy(line, INDEXED_SET_OFFSET, m_DebugMsg, 0, msgSize); // update the contents of the message
            }
        }

    }

    /**
     * Returns null until a block of at least three bytes exists; otherwise it splits the block
     * into type, subtype and the number of data bytes named by the count byte.
     */
    @Override
    public UnitDebugMessage getDebugMessage()
    {
        UnitDebugMessage msg = null;
        if (m_DebugMsg == null || m_DebugMsg.length < 3)
        {
            // no debug message available yet!
        }
        else
        {
            int debugByteCount = m_DebugMsg[0];
            int msgType = m_DebugMsg[1];
            int msgSubType = m_DebugMsg[2];
            byte[] data = new byte[debugByteCount];
            System.arraycopy(m_DebugMsg, 3, data, 0, debugByteCount);

            msg = new UnitDebugMessage(msgType, msgSubType, data);
        }
        return msg;
    }

    /**
     * Copies bytes 73 to 148 of a set-1 message; getConfigurationSettings builds its result from
     * this buffer.
     */
    private void saveCupMiscParamsEepromData(final byte[] line)
    {
        for (int i = 0; i < m_cupMiscParamsEepromData.length; i++)
        {
            m_cupMiscParamsEepromData[i] = line[i + 73];
        }
    }

    private void parseCurrentUnitRemoteControlLockSettings(final byte[] line)
    {
    }

    /**
     * Stored before parseDesinfFlushOperationState runs in the same message, which reads bit 0x20
     * of this value.
     */
    private void parseFlushingStateBits(final byte[] line)
    {
        int flushState = line[73] & 0xFF;

        if (m_FlushState != flushState)
        {
            // Set new flush state
            m_FlushState = flushState;
        }
    }

    /**
     * Maps the unit's flush code in byte 74 onto a cleaning event code. Instrument flush start and
     * end pick the long or short variant from bit 0x20 of the flush bits. Codes without a mapping
     * pass through unchanged, and the changed flag is raised only when the mapped value differs.
     */
    private void parseDesinfFlushOperationState(final byte[] line)
    {
        int origWcState = line[74] & 0xFF;
        int mappedWcState;

        mappedWcState = m_WcState; // Do not alternate old state, if no
                                   // event to map...

        if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_CYCLE_STARTED.getCode())
        {
            mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_STARTED.getCode();
        }

        else if ((origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_FAILED_WAIT_ACK.getCode())
            || (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_WCS_PASSED_WAIT_ACK.getCode()))
        {

            mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_WCS_FINISHED.getCode();
        }

        else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_STARTED.getCode())
        {
            int isLong = (m_FlushState & 0x20);
            if (isLong > 0)
            {
                mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_STARTED.getCode();
            }
            else
            {
                mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_STARTED.getCode();
            }
        }

        else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_END_WAIT_ACK.getCode())
        {
            int isLong = (m_FlushState & 0x20);
            if (isLong > 0)
            {
                mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode();
            }
            else
            {
                mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode();
            }
        }

        else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_WAITING_HOSESANDSTART
            .getCode())
        {
            mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_STARTED.getCode();
        }

        else if (origWcState == PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_READY_WAITING_HOSESANDTOP
            .getCode())
        {
            mappedWcState = DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode();
        }
        else
        {
            mappedWcState = origWcState;
        }

        if (m_WcState != mappedWcState)
        {
            m_WcState = mappedWcState;
            m_WcStateChanged = true;
        }
    }

    /**
     * True when bit 0x80 of the last set-2 flush byte is set; before any set-2 message it is
     * false.
     */
    public boolean isUnitReadyForAutoFlush()
    {
        int isReady = (m_FlushState & 0x80);
        if (isReady > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Queues two cleaning status events in a fixed order: suction disinfection finished, then not
     * in progress.
     */
    public void sendSuctionCleaningEvent()
    {
        this.postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED,
            DentalUnitEvent.CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode(), false));
        // Also send FLUSH_NOT_IN_PROGRESS event
        this.postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED,
            DentalUnitEvent.CleaningEventTypes.FLUSH_NOT_IN_PROGRESS.getCode(), false));
    }

    /**
     * Index 1 fills preset bytes 0 to 29 and index 2 bytes 30 to 59, both copied from message
     * bytes 77 to 106.
     */
    private void saveCUI_BAMX_Data(final byte[] line, final int msgIndex)
    {
        int offset = 0;
        if (msgIndex == 2)
            offset = CUI_BAMX_PARAMS_SIZE_PER_MESSAGE;

        for (int i = 0; i < CUI_BAMX_PARAMS_SIZE_PER_MESSAGE; i++)
        {
            m_CUIBienAirPreset[i + offset] = line[i + 77];
        }
    }

    /**
     * The offset is index × 36: index 0 fills bytes 0 to 35 and index 2 bytes 72 to 107. Only
     * indices 0 to 2 fit the 108-byte buffer.
     */
    private void saveCUUChairPositionData(final byte[] line, final int msgIndex)
    {
        int offset = msgIndex * CUU_CHAIR_POS_SIZE_PER_MESSAGE;

        for (int i = 0; i < CUU_CHAIR_POS_SIZE_PER_MESSAGE; i++)
        {
            m_CUUChairPositionData[i + offset] = line[i + 77];
        }
    }

    /**
     * Copies 36 bytes, from message byte 77 to 112.
     */
    private void saveCUIChairPositionData(final byte[] line)
    {
        for (int i = 0; i < m_CUIChairPositionData.length; i++)
        {
            m_CUIChairPositionData[i] = line[i + 77];
        }
    }

    /**
     * Copies bytes 75 to 154 of a set-3 message, the raw form of the eight history records.
     */
    private void saveInstrEEPROMData(final byte[] line)
    {
        for (int i = 0; i < m_instrEepromData.length; i++)
        {
            m_instrEepromData[i] = line[i + 75];
        }
    }

    /**
     * Copies the eight position bytes 140 to 147 that parseInstrumentCodeAndHistoryByPosition also
     * decodes.
     */
    private void saveUserInstrPositionData(final byte[] line)
    {
        for (int i = 0; i < m_instrPositionData.length; i++)
        {
            m_instrPositionData[i] = line[i + 140];
        }
    }

    /**
     * Copies bytes 113 to 118 for getUserSettings.
     */
    private void saveOpLightData(final byte[] line)
    {
        for (int i = 0; i < m_opLightData.length; i++)
        {
            m_opLightData[i] = line[i + 113];
        }
    }

    /**
     * Reads the compact type (byte 119), the simulator type (byte 120) and the CP2 status nibble
     * (byte 123) for fillInParameterInfoTables and the firmware checks.
     */
    private void parseUnitSimulChairMuxType(final byte[] line)
    {
        m_CompactUnitType = line[119] & 0xFF;
        m_CompactSimulType = line[120] & 0xFF;
        m_CP2Status = line[123] & 0xF0;

        // Fallback keypad decoding from byte 123: bit 0x10 gives 7, otherwise bit 0x04 gives the
        // low two bits, otherwise 0. Example: 0x06 gives 2. Bit 0x10 also marks the CP2 as
        // installed.
        if (m_UseNewKeyboardByte == false)
        {
            // Keypad type taken from the old byte 123
            if ((line[123] & 0x10) == 0x10)
            {
                m_CompactBranch1KeypadType = 7;
            }
            else if ((line[123] & 0x04) == 0x04)
            {
                // Keypad type in the low bits
                m_CompactBranch1KeypadType = (line[123] & 0x03);
            }
            else
            {
                m_CompactBranch1KeypadType = 0;
            }
        }
    }

    /**
     * Firmware version parts: signed major, minor and fix bytes, a 16-bit build from bytes 133 and
     * 134, and a release letter from byte 135.
     */
    private void parseMCBSWVersion(final byte[] line)
    {
        m_UnitSWVersionMajor = (line[130]);
        m_UnitSWVersionMinor = (line[131]);
        m_UnitSWVersionFix = (line[132]);
        m_UnitSWVersionBuild = (line[133]) * 0x100 + (line[134] & 0xFF);

        // Byte 135 values 0 to 4 give the letters R, B, D, A and C; anything else gives '?'.
        if (line[135] == 0x00)
        {
            m_UnitSWVersionType = 'R';
        }
        else if (line[135] == 0x01)
        {
            m_UnitSWVersionType = 'B';
        }
        else if (line[135] == 0x02)
        {
            m_UnitSWVersionType = 'D';
        }
        else if (line[135] == 0x03)
        {
            m_UnitSWVersionType = 'A';
        }
        else if (line[135] == 0x04)
        {
            m_UnitSWVersionType = 'C';
        }
        else
        {
            m_UnitSWVersionType = '?';
        }

        // A change event fires only when an earlier string exists and differs.
        String version = getFirmwareVersion();
        if (m_UnitSWVersion != null && !m_UnitSWVersion.equals(version))
        {
            m_UnitSWVersionChanged = true;
        }
        m_UnitSWVersion = version;
    }

    /**
     * Byte 159 of set-1 messages, unsigned.
     */
    private void parseBootloaderVersion(final byte[] line)
    {
        m_UnitBootloaderVersionMajor = (line[159] & 0xFF);
    }

    /**
     * Parses one message. The warm-up counter decides the side steps: the tenth message releases
     * initialize, the first 19 rebuild the descriptions and reset the tables, the 20th posts
     * CONNECTION_ESTABLISHED, and only from the 21st does checkChanges turn flags into events. The
     * common bytes come first, then the indexed set named by byte 4, then the transfer monitor
     * check.
     */
    private void handleInput(final byte[] line)
    {
        if (line == null)
        {
            return;
        }

        // The counter stops at 21, so the values below 20, 20 and 21 each mark one stage.
        if (m_ConnectionEstablishedCounter < 21)
        {
            m_ConnectionEstablishedCounter++;
        }

        if (m_ConnectionEstablishedCounter == 10 && !m_ConnectionEstablished)
        {
            m_ConnectionEstablished = true;
        }

        // Values parsed into the position and history tables by the first 18 messages are
        // discarded by this reset; they persist from the 19th message on.
        if (m_ConnectionEstablishedCounter < 20)
        {
            fillInParameterInfoTables();
            setParameterInitialValues();
        }

        if (m_ConnectionEstablishedCounter == 20)
        {
            postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_ESTABLISHED, 0, false));
        }

        parseUnitUOrNotUType(line);

        parseDisplay7SegData(line);
        parseIndicators(line);
        parseOpLight(line);
        parseSeatPosition(line);
        parseBackrestPosition(line);
        parseLegrestPosition(line);

        parseHeadrestPosition(line);
        parseHelpCode(line);
        parseErrorCode(line);

        // Uses the active instrument code from an earlier set-3 message, because that code is
        // parsed only further down.
        parseInstPower(line);
        parseIntraCam(line);
        parseSyringes(line);

        parseKeyboardType(line);

        // Motor-light bytes are decoded only for unit type 2, as decided by parseUnitUOrNotUType
        // just above.
        if (m_UnitType == 2)
        {
            parseMotorLightPosition(line);
            parseMotorLightJointPosition(line);
        }

        int indexedSet = (line[4] & 0xFF);
        if (indexedSet == INDEXED_SET_NONE || indexedSet == INDEXED_SET_NONE_UBC)
        {} // none indexed set

        else if (indexedSet == INDEXED_SET_1 || indexedSet == INDEXED_SET_1_UBC)
        {

            // Set 1 carries the settings block and the bootloader version.
            saveCupMiscParamsEepromData(line);
            parseCurrentUnitRemoteControlLockSettings(line);
            parseBootloaderVersion(line);
        }

        else if (indexedSet == INDEXED_SET_2 || indexedSet == INDEXED_SET_2_UBC)
        {

            // indexed set 2 contains flushing state bits (byte 73)
            // which tells if unit is allowed for automatic flush
            parseFlushingStateBits(line);
            // And flush state info (byte 74)
            parseDesinfFlushOperationState(line);

            // Unit type 2 stores the chair chunk at the offset given by byte 76. Unit type 1 uses
            // byte 76 to choose between its chair block (0) and the two preset chunks (1 or 2).
            if (m_UnitType == 2)
            {
                byte msgIndex = line[76];
                saveCUUChairPositionData(line, msgIndex);
            }
            else
            {
                byte msgIndex = line[76];
                if (msgIndex == 0)
                {
                    saveCUIChairPositionData(line);
                }
                else if (msgIndex == 1 || msgIndex == 2)
                {
                    saveCUI_BAMX_Data(line, msgIndex);
                }
                else
                {
                    logger
                        .warn("PlanmecaCompactUnit: : Received unknown msgIndex: " + msgIndex
                            + " during indexed set 2!");
                }

            }

            // The position table is decoded here, before any later set-3 message resolves the
            // active instrument's history through it.
            saveOpLightData(line);
            parseUnitSimulChairMuxType(line);
            parseMiscStatusStateInformation(line);
            parseMCBSWVersion(line);

            parseServiceMode(line);

            parseInstrumentCodeAndHistoryByPosition(line);

            saveUserInstrPositionData(line);
        }

        else if (indexedSet == INDEXED_SET_3 || indexedSet == INDEXED_SET_3_UBC)
        {

            // The order matters: the active code and position come first, then all eight records,
            // and water and air last, because those read the tables just written.
            saveInstrEEPROMData(line);

            parseActiveInstrumentCode(line);

            parseActiveInstrumentPosition(line);

            parseInstrumentParameterByHistory(line, 0);

            parseInstrumentParameterByHistory(line, 1);

            parseInstrumentParameterByHistory(line, 2);

            parseInstrumentParameterByHistory(line, 3);

            parseInstrumentParameterByHistory(line, 4);

            parseInstrumentParameterByHistory(line, 5);

            parseInstrumentParameterByHistory(line, 6);

            parseInstrumentParameterByHistory(line, 7);

            parseInstWater();

            parseInstAir();

        }

        else if (indexedSet == INDEXED_SET_DEBUG)
        {
            handleDebugDataset(line);

        }

        // Check whether settings transfer success or failed
        if (m_transferMonitor != null)
        {
            // Every message is offered to the monitor; checkChanges then reads its status.
            m_transferMonitor.checkUnitMessage(line);
        }

        // Flags raised during warm-up stay set and are reported in the first checkChanges call.
        if (m_ConnectionEstablishedCounter == 21)
        {
            checkChanges();
        }
    }

    /**
     * Walks the 32 single-bit masks 1, 2, 4 and so on, until the shift past bit 31 yields 0, and
     * collects those set in the indicator word. Example: 0x030102 gives {0x2, 0x100, 0x10000,
     * 0x20000}.
     */
    @Override
    public HashSet<Integer> getDisplayIndicators()
    {
        HashSet<Integer> s = new HashSet<Integer>();
        for (int i = 1; i != 0; i <<= 1)
        {
            if ((i & m_Indicators) != 0)
            {
                s.add(i);
            }
        }
        return s;
    }

    @Override
    public int getServiceMode()
    {
        return m_ServiceMode;
    }

    /**
     * Matches the eight history tables and records 0 to 7.
     */
    @Override
    public int getInstrumentHistorySize()
    {
        return 8;
    }

    /**
     * Positions 0 to 3 return the stored history slot; out-of-range positions return fixed
     * out-of-range marker values instead of throwing.
     */
    @Override
    public int getInstrumentHistoryByPos(int pos)
    {
        if (pos < 0)
            return (666663);
        if (pos > 3)
            return (666662);
        return m_InstrumentCodeAndHistByPos[pos].get(29);
    }

    /**
     * Reads one decoded setting of a history slot. The slot's instrument code selects the
     * description map, and the parameter has to be registered for that code as an instrument
     * parameter. Out-of-range slots, a slot without a code, or a missing value return fixed
     * negative marker values.
     */
    @Override
    public int getInstrumentParameter(int histIndx, int param)
    {
        if (histIndx < 0)
            return (-666666);
        if (histIndx > 7)
            return (-666665);
        if (m_InstrumentParametersByHistory.length == 0)
            return (-666664);
        int code;

        if (m_InstrumentParametersByHistory[histIndx].containsKey(8))
        {
            code = m_InstrumentParametersByHistory[histIndx].get(8);
            ParameterInfo info = m_InstrumentParameterInfo.get(code).get(param);
            if (info == null)
            {
                throw new RuntimeException("Bug in GARREREX, no ParameterInfo available for parameter '" + param
                    + "'");
            }
            if (!info.isInstrumentParameter())
            {
                throw new IllegalArgumentException("Parameter info is not for an instrument parameter.");
            }
            Hashtable<Integer, Integer> t = m_InstrumentParametersByHistory[histIndx];
            if (t.containsKey(param))
            {
                return (t.get(param));
            }
            else
                return (-666662);
        }
        return (-666661);
    }

    /**
     * Accepts only numbers registered in m_ParameterInfo as unit parameters, which in the
     * registrations above are 19, 20 and 42; anything else throws.
     */
    @Override
    public int getParameter(int parameterName)
    {
        ParameterInfo info = m_ParameterInfo.get(parameterName);
        if (info == null)
        {
            throw new RuntimeException("Bug in GARREREX, no ParameterInfo available for parameter '" + parameterName
                + "'");
        }
        if (info.isInstrumentParameter())
        {
            throw new IllegalArgumentException("The parameter info is for an instrument parameter.");
        }
        return (m_UnitParameters.get(parameterName));
    }

    /**
     * Returns false when the remote call fails, otherwise whatever the proxy reports.
     */
    @Override
    public boolean pressKey(int key, int time)
    {
        try
        {
            return m_ProxyConnection.pressKey(key, time);
        }
        catch (RemoteException e)
        {
            logger.debug(e.toString(), e);
            return false;
        }
    }

    @Override
    public void releaseKey()
    {
        try
        {
            m_ProxyConnection.releaseKey();
        }
        catch (RemoteException e)
        {
            logger.debug(e.toString(), e);
        }
    }

    @Override
    public void lockUnit()
    {
        // A remote failure is only logged, and the caller gets no indication.
        try
        {
            m_ProxyConnection.lockUnit();
        }
        catch (RemoteException e)
        {
            logger.debug(e.toString(), e);
        }
    }

    @Override
    public void releaseUnitLock()
    {
        try
        {
            m_ProxyConnection.releaseUnitLock();
        }
        catch (RemoteException e)
        {
            logger.debug(e.toString(), e);
        }
    }

    @Override
    public int getDefaultLockState()
    {
        return m_defaultLockState;
    }

    @Override
    public void setDefaultLockState(final int lockState)
    {
        // The local value is stored only after the proxy accepted it, so getDefaultLockState
        // reflects the last successful call.
        try
        {
            m_ProxyConnection.setDefaultLockState(lockState);
            m_defaultLockState = lockState;
        }
        catch (RemoteException e)
        {
            logger.debug(e.toString(), e);
        }
    }

    @Override
    public UIFactory getUIFactory()
    {
        // Creates a new UI object on every call.
        return new CompactUI(this);
    }

    /**
     * Gives each history and position slot a new table and seeds 0 for every instrument-flagged
     * description in m_ParameterInfo, and 0 for every unit parameter. Any values parsed earlier
     * into the replaced tables are lost.
     */
    @SuppressWarnings("synthetic-access")
    private void setParameterInitialValues()
    {

        for (int i = 0; i < m_InstrumentParametersByHistory.length; i++)
        {
            m_InstrumentParametersByHistory[i] = new Hashtable<Integer, Integer>();
        }

        for (ParameterInfo p : m_ParameterInfo.values())
        {
            if (p.isInstrumentParameter())
            {
                for (int i = 0; i < m_InstrumentParametersByHistory.length; i++)
                {
                    m_InstrumentParametersByHistory[i].put(p.getParameterName(), 0);
                }
            }
            else
            {
                m_UnitParameters.put(p.getParameterName(), 0);
            }
        }

        for (int i = 0; i < m_InstrumentCodeAndHistByPos.length; i++)
        {
            m_InstrumentCodeAndHistByPos[i] = new Hashtable<Integer, Integer>();
        }

        for (ParameterInfo p : m_ParameterInfo.values())
        {
            if (p.isInstrumentParameter())
            {
                for (int i = 0; i < m_InstrumentCodeAndHistByPos.length; i++)
                {
                    m_InstrumentCodeAndHistByPos[i].put(p.getParameterName(), 0);
                }
            }
            else
            {
                m_UnitParameters.put(p.getParameterName(), 0);
            }
        }

    }

    @Override
    public Map<Integer, Integer> getConfiguration()
    {
        // Returns the live map, so changes made by the caller are seen here and later rebuilds
        // overwrite them.
        return (m_Configuration);
    }

    @Override
    public Map<Integer, ParameterInfo> getParameterList()
    {
        return (m_ParameterInfo);
    }

    @Override
    public Map<Integer, ParameterInfo> getInstrumentParameterList(final int code)
    {
        // Returns null for a code that conf never registered.
        return (m_InstrumentParameterInfo.get(code));
    }

    @Override
    public void setParameter(final int parameterName, final int value)
    {
        // Always throws; unit parameters cannot be written through this class.
        throw new RuntimeException(this.getClass().getName() + ".setParameter()' not implementd");

    }

    @Override
    public ParameterInfo getParameterInfo(final int id)
    {
        ParameterInfo info = m_ParameterInfo.get(id);
        if (info == null)
        {
            throw new RuntimeException("Bug in GARREREX, no ParameterInfo available for parameter '" + id + "'");
        }
        return (info);
    }

    @Override
    public void setInstrumentParameter(int histIndx, ParameterName param, int value)
    {
        throw new RuntimeException(this.getClass().getName() + ".setInstrumentParameter()' not implemented");
    }

    @Override
    public DentalUnitSettings getUserSettings()
    {
        // Builds settings from the buffers last copied from indexed sets. Unit type 1 adds its
        // chair and preset blocks, unit type 2 its three-part chair block, and every type adds
        // instrument, position and light data. A ParameterException is logged and the partly
        // filled object is still returned.
        CompactUserSettings settings = new CompactUserSettings(m_UnitType, getFirmwareVersion());

        try
        {
            if (m_UnitType == 1)
            {
                settings.setChairPositionSettings(m_CUIChairPositionData);
                settings.setBAMXSettings(m_CUIBienAirPreset);
            }
            else if (m_UnitType == 2)
            {
                settings.set_UBC_ChairPositionSettings(m_CUUChairPositionData);
            }

            settings.setInstrumentSettings(m_instrEepromData);
            settings.setInstrumentPositionSettings(m_instrPositionData);
            settings.setOpLightSettings(m_opLightData);
        }
        catch (ParameterException e)
        {

            logger.debug(e.toString(), e);
        }

        return settings;
    }

    @Override
    public DentalUnitSettings getConfigurationSettings()
    {
        // Returns null when the settings block is rejected with a ParameterException.
        DentalUnitSettings sett = null;
        try
        {
            sett = new CompactConfigurationSettings(m_cupMiscParamsEepromData, m_UnitType, getFirmwareVersion());
        }
        catch (ParameterException e)
        {
            logger.debug(e.toString(), e);
        }

        return sett;
    }

    @Override
    public DentalUnitSettings getCalibrationSettings()
    {
        return null;
    }

    @Override
    public void setCalibrationSettings(DentalUnitSettings settings)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUserSettings(final DentalUnitSettings settings) throws GARREREXException, RemoteException
    {
        setSettings(settings, null);
    }

    @Override
    public void setConfigurationSettings(final DentalUnitSettings settings) throws GARREREXException, RemoteException
    {
        // Pairs the current user settings with the given configuration, so both are sent together.
        setSettings(getUserSettings(), settings);
    }

    /**
     * Starts a settings transfer. It returns without action while a transfer is still active or
     * when both arguments are null. User settings must be CompactUserSettings for the current unit
     * type, and configuration settings must be CompactConfigurationSettings. The unit type is
     * checked only through the user settings, so a configuration-only call is not type-checked.
     */
    @Override
    public void setSettings(final DentalUnitSettings userSettings, final DentalUnitSettings configurationSettings)
        throws GARREREXException, RemoteException
    {
        // settings transfer still active
        if (m_transferMonitor != null
            && m_transferMonitor.getTransferStatus() == SettingsTransferMonitor.TRANSFER_ACTIVE)
            return;

        // Do nothing if both settings are null
        if (userSettings == null && configurationSettings == null)
            return;

        CompactUserSettings cuSett = null;
        if (userSettings != null)
        {
            // Check that correct setting format is used and compatible with
            // actual unit
            if (!(userSettings instanceof CompactUserSettings))
                throw new WrongSettingFormatException("Invalid setting-format");

            int unitType = userSettings.getUnitType();
            if (m_UnitType != unitType)
                throw new WrongUnitTypeException("Unit type mismatch, cannot send settings.");

            cuSett = (CompactUserSettings) userSettings;
        }

        CompactConfigurationSettings cConfigSettings = null;
        if (configurationSettings != null)
        {
            // Check that correct setting format is used and compatible with
            // actual unit
            if (!(configurationSettings instanceof CompactConfigurationSettings))
                throw new WrongSettingFormatException("Invalid setting-format");

            if (userSettings != null)
            {
                // Only check unit type when both user and configuration
                // settings are included
                int unitType = userSettings.getUnitType();
                if (m_UnitType != unitType)
                    throw new WrongUnitTypeException("Unit type mismatch, cannot send settings.");
            }

            // If the proxy call below throws, no monitor is created and a new transfer can start
            // at once.
            cConfigSettings = (CompactConfigurationSettings) configurationSettings;
        }

        // All checks are done.
        m_ProxyConnection.setSettings(cuSett, cConfigSettings);
        // Start transfer monitor (to check whether transfer succeeded or not)
        m_transferMonitor = new SettingsTransferMonitor(cuSett, cConfigSettings, m_UnitName);
    }

    @Override
    public int getUnitType()
    {
        return m_UnitType;
    }

    @Override
    public String getUnitName()
    {
        return m_UnitName;
    }

    @Override
    public String getUnitAddress()
    {
        return getUnitAddress(true);
    }

    /*
     * When includePort is true, the port is appended to the unit address.
     */
    @Override
    public String getUnitAddress(boolean includePort)
    {
        // Returns "?" when the proxy call fails.
        try
        {
            return m_ProxyConnection.getUnitAddress(includePort);
        }
        catch (RemoteException e)
        {
            logger.debug(e.toString(), e);
            return "?";
        }
    }

    /**
     * True when bit 0x10 of the CP2 status nibble is set.
     */
    private boolean isCP2installed()
    {
        if ((m_CP2Status & 0x10) > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Bootloader major 4 or higher; while no set-1 message has been seen the value is 0, and this
     * is false.
     */
    private boolean doesBootloaderSuppporCP2update()
    {
        if (m_UnitBootloaderVersionMajor >= 4)
        {
            return true;
        }
        return false;
    }

    /**
     * Opens the file, lets the updater classify it, and decides from the CP2 state. A combined
     * package needs bootloader support when CP2 is installed and is accepted otherwise. A package
     * without CP2 is accepted only when CP2 is absent, an FL4 package is always accepted, and an
     * unknown file or a missing file is refused.
     */
    @Override
    public boolean isFirmwareCompatible(final File softwareFile)
    {
        FileInputStream software = null;
        try
        {
            software = new FileInputStream(softwareFile);
        }
        catch (FileNotFoundException e)
        {
            logger.debug("Couldn't find firmware file.", e);
            return false;
        }

        BufferedInputStream bufferedSoftware = new BufferedInputStream(software);
        // The mark lets the updater reset the stream within its first 128 bytes after it has
        // inspected the header.
        bufferedSoftware.mark(128);
        PlanmecaCompactUnitFirmwareUpdater.FirmwareCompatibility comp =
            PlanmecaCompactUnitFirmwareUpdater.getFirmwareCompatibility(bufferedSoftware);
        try
        {
            bufferedSoftware.close();
        }
        catch (IOException e)
        {
            logger.debug("Couldn't close input stream.", e);
        }

        boolean cp2Present = isCP2installed();
        logger.info("Firmware compatible-query, is cp2 installed: " + cp2Present
            + ". bootloader major version: " + m_UnitBootloaderVersionMajor);

        if (comp == PlanmecaCompactUnitFirmwareUpdater.FirmwareCompatibility.CP2_AND_COMPACT_FLASH)
        {
            // This use cases contains MAIN code update and CP2 update
            if (cp2Present)
            {
                // With CP2 installed the bootloader has to support the CP2
                // update
                return doesBootloaderSuppporCP2update();
            }
            // Combined MAIN and CP2 files on a unit without CP2

            return true;
        }

        else if (comp == PlanmecaCompactUnitFirmwareUpdater.FirmwareCompatibility.COMPACT_FLASH)
        {
            // This use case doesn't contain CP2 update

            // Possible to update if "CP2" is not installed on unit
            return !cp2Present;
        }
        else if (comp == PlanmecaCompactUnitFirmwareUpdater.FirmwareCompatibility.COMPACT_FL4_AND_CP3)
        {
            // Possible to update when selected file is Compact Fl4.ini file
            logger.info("Firmware compatible-query, Update package for Compact FL4");
            return true;
        }
        else
        {
            // There is unknown type of file or wrong type of files
            return false;
        }
    }

    @Override
    public void updateUnitFirmware(final File firmwareFile, final FirmwareUpdateListener listener)
        throws IOException
    {
        // Check if control panel CP2 is installed to UUC/UIC
        boolean cp2Present = isCP2installed();
        // Ready means bit 0x80 is clear; a unit with CP2 and this bit set is refused below.
        boolean cp2ready = ((m_CP2Status & 0x80) == 0);

        logger.debug("update unit firmware: CP2 present = " + cp2Present);
        logger.debug("update unit firmware: CP2 ready = " + cp2ready);
        logger.debug("update unit firmware: CP2 status byte = " + m_CP2Status);
        // If CP2 is installed it has to be ready
        if (cp2Present && !cp2ready)
        {
            throw new IOException("Compact not ready for update.");
        }

        // When CP2 is installed unit bootloader version has to be high enough
        // ( > BOOTLOADER 3.x.x )
        if (cp2Present && !doesBootloaderSuppporCP2update())
        {
            throw new IOException("Compact bootloader doesn't support selected update, update bootloader first.");
        }

        // Past the checks above, this is simply whether CP2 is present, telling the updater to
        // include the CP2 part.
        boolean cp2UpdatePossible = cp2Present && doesBootloaderSuppporCP2update();

        PlanmecaCompactUnitFirmwareUpdater.updateUnitFirmware(m_ProxyConnection, firmwareFile, listener,
            cp2UpdatePossible);
    }

    @Override
    public String getInstrumentName(int code)
    {
        // Returns null for codes that conf never registered.
        if (m_InstrumentName.containsKey(code))
            return m_InstrumentName.get(code);

        return null;
    }

    @Override
    public String getFirmwareVersion()
    {
        // Minor is padded to two digits and build to three. Example: 4, 3, 1, build 42, type 'R'
        // gives "4.3.1.042.R"; before any set-2 message every part is 0 and the letter is the char
        // 0.
        return String.format("%d.%02d.%d.%03d.%c", m_UnitSWVersionMajor, m_UnitSWVersionMinor, m_UnitSWVersionFix,
            m_UnitSWVersionBuild, m_UnitSWVersionType);
    }

    @Override
    public String getProxyVersion()
    {
        try
        {
            // Returns "N/A" when the proxy cannot be reached.
            return m_ProxyConnection.getProxy().getVersion();
        }
        catch (RemoteException e)
        {
            return "N/A";
        }
    }

    @Override
    public String getClientVersion()
    {
        // Reports the fixed client version string from getVersion.
        return getVersion();
    }

    @Override
    public String getBootloaderVersion()
    {
        try
        {
            // Returns "N/A" when the proxy cannot be reached.
            return m_ProxyConnection.getProxy().getBootloaderVersion();
        }
        catch (RemoteException e)
        {
            return "N/A";
        }
    }

    public static String getVersion()
    {
        return "4.3.1.0.R";
    }

    @Override
    public InstrumentConsole[] getInstrConsoles()
    {
        // This unit class always returns null for the console list.
        return null;
    }

    @Override
    public InstrumentConsole getMainInstrConsole()
    {
        return null;
    }
}
