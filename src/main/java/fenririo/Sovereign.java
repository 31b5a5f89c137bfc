/*
 * Connects to a dental unit through a SovereignConnection and turns its text messages into
 * DentalUnitEvents for registered listeners. initialize starts a handler thread that first runs a
 * handshake until the configuration-end message arrives, then loops: read a batch of messages,
 * parse each into the current chair, console, general and error state, compare that state with the
 * "old" snapshots to queue events, copy current into old, post the queue, and check the heartbeat.
 * Settings and firmware transfers send a request message, then wait on this object's monitor until
 * the handler thread parses the reply and calls notifyAll; files then move over HTTP with basic
 * authentication, and a completion message is sent back. Instrument and general parameter
 * descriptions are rebuilt by every initialize call.
 */
package fenririo;

import static fenririo.SovereignMsg.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEvent.CleaningEventTypes;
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
import garrerex.exceptions.WrongSettingFormatException;
import garrerex.exceptions.WrongUnitTypeException;

import fenririo.SovereignMsg.MaintenanceStates;
import fenririo.SovereignMsg.MaintenanceTypes;

import beltalio.SovereignUI;
import beltalio.UIFactory;

/**
 * This class implements the Dental Unit interface for the Sovereign unit. 
 * 
 * */

public class Sovereign implements DentalUnit {

  /**
   * Relative CGI paths appended to the base built by getSettingsAddressBase. The download paths
   * serve getSettings, the upload paths serve setSettings, and the configuration upload path is
   * also the target that uploadFirmwareFile posts firmware files to.
   */
  private static final String CONFIG_SETTINGS_DOWNLOAD_ADDRESS = "/cgi-bin/download_config.cgi";
  private static final String USER_SETTINGS_DOWNLOAD_ADDRESS = "/cgi-bin/download_user.cgi";
  private static final String CONFIG_SETTINGS_UPLOAD_ADDRESS =  "/cgi-bin/upload_config.cgi";
  private static final String USER_SETTINGS_UPLOAD_ADDRESS = "/cgi-bin/upload_user.cgi";
  /**
   * getSettings reads this response header to recover the settings filename: the value is split at
   * its first '=' and the first and last characters of the remainder are removed as quotes.
   */
  private static final String CONTENT_DISPOSITION = "Content-disposition";
  /**
   * getHttpClient registers these credentials for any auth scope, and every request built here
   * also gets a preemptive basic authentication header made from them.
   */
  private static final String HTTP_SERVER_USERNAME = "pmsovereign";
  private static final String HTTP_SERVER_PASSWORD = "<HTTP_SERVER_PASSWORD>";
  /**
   * Multipart form field under which both settings byte arrays and firmware files are posted.
   */
  private static final String FORM_FILE_FIELD_NAME = "userfile";
  /**
   * Part filenames for settings uploads; uploadSettingsFile reads the name back from the body and
   * passes it in the upload-ready message, so the unit is told which of the two archives arrived.
   */
  private static final String USER_SETTINGS_FILENAME = "users.tar";
  private static final String CONFIG_SETTINGS_FILENAME = "unitconf.tar";
  /**
   * isFirmwareCompatible compares this suffix case-insensitively against the file name and accepts
   * sizes up to and including this byte limit, so a 10240000-byte file passes and a 10240001-byte
   * file does not.
   */
  private static final String FIRMWARE_FILE_EXTENSION = ".tar";
  private static final long MAX_FIRMWARE_FILESIZE = 10240000;
  /**
   * Charset used to turn the downloaded settings filename into the byte array handed to the
   * settings objects.
   */
  private static final String USED_CHARSET = "ISO-8859-1";
  /**
   * Only this exact status counts as a successful upload; any other code, including other 2xx
   * codes, makes the upload methods return false.
   */
  private static final int HTTP_RESPONSE_STATUS_CODE_OK = 200;
  /**
   * System property that overrides the HTTP port of the unit's web server; when it is not set both
   * address builders use "80".
   */
  private static final String HTTP_SERVER_PORT_PROPERTY = "garrerex.sovereign.httpport";
  
  
  private static final Logger logger = Logger.getLogger(Sovereign.class);

  /**
   * Listeners in registration order; postDentalUnitEvents calls them from the last added to the
   * first. Every access goes through synchronized methods, and removeAllEventListeners swaps in a
   * new empty list.
   */
  private transient  ArrayList<DentalUnitEventListener> m_listeners = new ArrayList<DentalUnitEventListener>();

  // Events are placed to this queue and dispatched to the listeners by the message handler thread.
  private transient LinkedList<DentalUnitEvent> m_eventQueue = new LinkedList<DentalUnitEvent>();

  /**
   * Set by initialize through a cast, so initialize only accepts SovereignConnection instances;
   * the message handler, the transfer methods and the address getters all read it.
   */
  private transient SovereignConnection m_conn;
  
  /**
   * Wall-clock time of the last heartbeat check; the handler loop calls isAlive only once more
   * than HEARTBEAT_CHECK_INTERVAL has passed since this value.
   */
  private long m_lastHeartBeatTimestamp = 0;
  
  /**
   * Minimum spacing in milliseconds between isAlive calls; the actual spacing is longer whenever a
   * getMessages call in the loop takes time to return.
   */
  private static final long HEARTBEAT_CHECK_INTERVAL = 5000;

  /** timeout in milliseconds for connection */
  private static final long CONN_ESTABLISHED_TIMEOUT = 15000;
  
  /**
   * Set when the configuration-end header is parsed; establishConnection keeps reading messages
   * until this turns true or it gives up.
   */
  private boolean m_configDataReceived = false;
  /**
   * Written by the handler thread with the result of establishConnection and polled by initialize
   * every 100 ms, which is how the caller of initialize learns whether the handshake finished.
   */
  private boolean m_connectionEstablished = false;
  /**
   * Permission flags for settings and firmware transfers. The requesting method clears its flag,
   * sends the request and waits; the reply parser on the handler thread sets it and calls
   * notifyAll. The flag is cleared again after use, so an earlier approval cannot carry over to
   * the next transfer.
   */
  private boolean continueWithSettingsTransfer = false;
  private boolean continueWithFirmwareUpload = false;

  /**
   * Numeric components of the protocol version reported by the unit, e.g. "1.2" becomes {1, 2}.
   * While null, isProtocolAtLeastVersion returns false, which suppresses the chair, light and
   * console events and makes getUIFactory return null.
   */
  private int[] m_protocolVersion = null;

  
  /**
   * Current chair state and the snapshot from the previous loop pass; checkChangesAndCreateEvents
   * compares the two and the handler loop then copies current into old, so each change produces
   * one event.
   */
  private transient ChairState m_chair;
  private transient ChairState m_chairOld;
  
  /**
   * Console objects created with 1 and 2, the same numbers handleConsoleInitMsg uses for the
   * dentist and assistant console types. Both current consoles share m_UnitParamValues and
   * m_InstrParametersPerSlot, and every parsed instrument message is applied to both of them.
   */
  private transient InstrConsoleState m_instrConsole;
  private transient InstrConsoleState m_instrConsoleOld;
  private transient InstrConsoleState m_instrConsoleNurse;
  private transient InstrConsoleState m_instrConsoleNurseOld;
  /**
   * Set only when an assistant console init message arrives; it decides whether getInstrConsoles
   * returns one console or two.
   */
  private transient boolean m_hasNurseConsole = false;
  
  /**
   * Collects asserted and negated error codes between loop passes; unlike the other state it has
   * no old copy and tracks what is new itself.
   */
  private transient ErrorState m_errors;
  
  /**
   * Holds the operating light intensity; the old copy is refreshed after each comparison pass.
   */
  private transient GeneralState m_general;
  private transient GeneralState m_generalOld;
  
  /**
   * Set by postUpdateEvents. The next checkChangesAndCreateEvents reads and clears it, then emits
   * events for every tracked value whether or not it changed, with the event's last flag set.
   */
  private transient boolean m_sendAllEvents = false;
  /**
   * Version strings from configuration messages; getFirmwareVersion returns the mainboard value
   * and both settings objects carry it.
   */
  private transient Versions m_versions;
  
  /**
   * Configuration map rebuilt by initVariables and filled by initConfigurationParams;
   * getConfiguration hands out this map itself.
   */
  protected transient Map<Integer,Integer> m_Configuration;
  /**
   * Instrument code to (parameter id to info), both levels insertion-ordered; confInstrument fills
   * it through putInstrParam.
   */
  protected transient Map<Integer, Map<Integer, ParameterInfo>> m_InstrParamInfos;
  /**
   * Descriptions of the parameters that belong to the unit rather than an instrument;
   * initVariables replaces this map before refilling it.
   */
  protected transient Map<Integer, ParameterInfo > m_GeneralParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
  /** param values for parameters !which are not instrument specific! */
  private transient Hashtable<Integer, Integer> m_UnitParamValues = new Hashtable<Integer, Integer>();

  /** The first integer is the slot number, the latter is parameter id and the latter parameter value */
  private transient Hashtable<Integer, Hashtable<Integer, Integer>> m_InstrParametersPerSlot = new Hashtable<Integer, Hashtable<Integer, Integer>>();
  /**
   * Name taken from the unit-name configuration message; getUnitName uses a fixed fallback while
   * it is null.
   */
  private transient String m_unitName = null;
 
  /**
   * Listener of the firmware session in progress. updateUnitFirmware sets it; it is cleared when
   * the install succeeds, the upload fails or the connection is lost. While null, firmware
   * progress events from the unit are dropped.
   */
  private transient FirmwareUpdateListener firmwareUpdateListener = null;
  /**
   * Scale for firmware progress; the unit's progress numbers are forwarded as they are, so 100
   * means done.
   */
  private static final int FIRMWARE_UPLOAD_PROGRESS_MAXIMUM = 100;
                                           
  
  //The maintenance states in the previous messages.
  private transient Map<MaintenanceTypes, MaintenanceStates> maintenanceTypeToStateMapping;
  
  //Handling languages:
  private final int[] allPossibleLanguageIds = new int[Languages.values().length];
  /**
   * Parallel arrays in enum order, filled by the constructor, giving the value names and ids of
   * language parameter 57; index i holds both the name and the id of the i-th Languages constant.
   */
  private final String[] allPossibleLanguageNames = new String[Languages.values().length];
 
  /**
   * Lookup from maintenance state to maintenance type to cleaning event, built once in the static
   * block; parseAndHandleMaintenanceMessage uses it both for the reported type and to fail other
   * running types.
   */
  private static Map<MaintenanceStates, Map<MaintenanceTypes, CleaningEventTypes>> maintenanceStateAndTypeToEventTypeMapping = 
    new HashMap<MaintenanceStates, Map<MaintenanceTypes, CleaningEventTypes>>();
  
  static {
    //Initialize the secondary maps:
    Map<MaintenanceTypes, CleaningEventTypes> startedStateEvents = new HashMap<MaintenanceTypes, CleaningEventTypes>();
    Map<MaintenanceTypes, CleaningEventTypes> failedStateEvents = new HashMap<MaintenanceTypes, CleaningEventTypes>();
    Map<MaintenanceTypes, CleaningEventTypes> finishedStateEvents = new HashMap<MaintenanceTypes, CleaningEventTypes>();
    
    //Add the values for the start state:
    startedStateEvents.put(MaintenanceTypes.SHORT_FLUSH, CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_STARTED);
    startedStateEvents.put(MaintenanceTypes.LONG_FLUSH, CleaningEventTypes.FLUSH_AUTO_STARTED);
    startedStateEvents.put(MaintenanceTypes.SUCTION_CLEANING, CleaningEventTypes.FLUSH_SUCTION_DESINF_STARTED);
    startedStateEvents.put(MaintenanceTypes.WATERLINE_CLEANING, CleaningEventTypes.FLUSH_DUWL_STARTED);
    
    //For the failed state:
    failedStateEvents.put(MaintenanceTypes.SHORT_FLUSH, CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FAILED);
    failedStateEvents.put(MaintenanceTypes.LONG_FLUSH, CleaningEventTypes.FLUSH_AUTO_FAILED);
    failedStateEvents.put(MaintenanceTypes.SUCTION_CLEANING, CleaningEventTypes.FLUSH_SUCTION_DESINF_FAILED);
    failedStateEvents.put(MaintenanceTypes.WATERLINE_CLEANING, CleaningEventTypes.FLUSH_DUWL_FAILED);
    
    //For the finished state:
    finishedStateEvents.put(MaintenanceTypes.SHORT_FLUSH, CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED);
    finishedStateEvents.put(MaintenanceTypes.LONG_FLUSH, CleaningEventTypes.FLUSH_AUTO_FINISHED);    
    finishedStateEvents.put(MaintenanceTypes.SUCTION_CLEANING, CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED);
    finishedStateEvents.put(MaintenanceTypes.WATERLINE_CLEANING, CleaningEventTypes.FLUSH_DUWL_FINISHED);
    
    //Now set up the state -> type -> event mapping:
    maintenanceStateAndTypeToEventTypeMapping.put(MaintenanceStates.STARTED, startedStateEvents);
    // Each of the three states the maintenance parser can produce has an inner map here, so the
    // outer lookup in that parser does not return null.
    maintenanceStateAndTypeToEventTypeMapping.put(MaintenanceStates.FAILED, failedStateEvents);
    maintenanceStateAndTypeToEventTypeMapping.put(MaintenanceStates.FINISHED, finishedStateEvents);
  }
  
  /**
   * Instrument feature tags used in the configuration strings of confInstrument.
   */
  private static final String SPRAYWATER = "SPRAYWATER,";
  /**
   * Feature tags are found with indexOf on the concatenated string, so their order in a
   * configuration string does not matter; the trailing ',' or '+' keeps each tag distinct from the
   * others.
   */
  private static final String SPRAY = "SPRAY,";
  private static final String POLISHING_SPRAY = "POLISHING_SPRAY+";
  private static final String CHIP = "CHIP+";
  private static final String LIGHT = "LIGHT+";
  private static final String POWERLIMIT_RPM = "POWERRPM+";
  private static final String POWERLIMIT_PERCENTAGE = "POWER%+";
  private static final String SCALER_PWR_RANGE_N_1_3 = "SCALER_PWR_N_1_3";
  private static final String SCALER_PWR_RANGE_STR = "SCALER_PWR_STR";
  private static final String STERILE = "STERILE+";
  private static final String REVERSE = "REVERSE+";
  private static final String QUICK = "QUICK+";
  private static final String CURE = "CURE+";
  private static final String TORQUE = "TORQUE+";
  private static final String TORQUE_NCM = "TORQUE_NCM+";
  private static final String AUTO_REV_TIME = "AUTO_REV_TIME+";
  private static final String SPEC_DRIVE_MODE = "SPEC_DRIVE_MODE+";
  private static final String HEAT = "HEATER+";
  
  /**
   * Keyed by the info's parameter name; registering the same id again replaces the earlier info.
   */
  private void putGeneralParamInfo(ParameterInfo pi) 
  {
    m_GeneralParamInfos.put(pi.getParameterName(), pi);
  }
  
  // updates/inits param value if necessary
  private void updateGeneralParamIfNecessery(int parameterName, int newValue)
  {
    // Stores the value only when none is present or it differs; the resulting table content is the
    // same as an unconditional put.
    Integer oldValue = m_UnitParamValues.get(parameterName);
    if(oldValue==null || oldValue.intValue()!=newValue)
      m_UnitParamValues.put(parameterName, newValue);
  }
  
  /**
   * Creates an instrument's map on first use. Re-registering an id that is already present, such
   * as 27 from both TORQUE and TORQUE_NCM, replaces the info but keeps the id's original position
   * in the LinkedHashMap.
   */
  private void putInstrParam(int code, ParameterInfo pi) 
  {
    if (!m_InstrParamInfos.containsKey(code))
      m_InstrParamInfos.put(code, new LinkedHashMap<Integer, ParameterInfo>());
    
    Map<Integer,ParameterInfo> instrParamInfoMap = m_InstrParamInfos.get(code);
    instrParamInfoMap.put(pi.getParameterName(),pi);
  }

  /** Registers the parameter infos of an instrument according to the feature tags in conf */
  private void confInstrument(int code, String conf) 
  {
    // common to all instruments
    putInstrParam(code,  new ParameterInfo(8,  true, "Instrument Code",     0, 100, ""));
    putInstrParam(code,  new ParameterInfo(9,  true, "Instrument Position", 0, 100, ""));
    putInstrParam(code,  new ParameterInfo(24, true, "Instrument Plugged In", 0,   1, ""));
    putInstrParam(code,  new ParameterInfo(44, true, "Always True",         0,   1, "boolean"));
    putInstrParam(code,  new ParameterInfo(45, true, "Always False",        0,   1, "boolean"));
           
    // Feature tags are tested one after another, and each match adds its ids on top of the five
    // common parameters; SPRAY adds water, air and the on/off switch, while SPRAYWATER below adds
    // only water and the switch.
    if (conf.indexOf(SPRAY) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(1,  true, "Spray Water Setting", 0, 100, "%"));
      putInstrParam(code,  new ParameterInfo(2,  true, "Spray Air Setting",   0, 100, "%"));
      putInstrParam(code,  new ParameterInfo(17, true, "Instrument Spray", new String[] {"OFF", "ON"}));
    }
    // Worked example: code 15, configured with SPRAYWATER, LIGHT and STERILE, ends up with ids 8,
    // 9, 24, 44, 45, then 1 and 17, then 11, then 5 and 14, in that order.
    if(conf.indexOf(SPRAYWATER) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(1,  true, "Spray Water Setting", 0, 100, "%"));
      putInstrParam(code,  new ParameterInfo(17, true, "Instrument Spray", new String[] {"OFF", "ON"}));
    }
    if(conf.indexOf(POLISHING_SPRAY) >= 0) 
    {
      putInstrParam(code, new ParameterInfo(48, true , "Polisher Water Setting", 0 , 100, "%"));
      putInstrParam(code, new ParameterInfo(49, true , "Polisher Air Setting", 0 , 100, "%"));
      putInstrParam(code, new ParameterInfo(50, true , "Polishing Spray", new String[] {"OFF", "ON"}));
    }
    if (conf.indexOf(STERILE) >= 0)
      putInstrParam(code,  new ParameterInfo(11, true, "Sterile Spray", new String [] { "OFF", "ON" }));
    if (conf.indexOf(CHIP) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(3,  true, "Chip Blow Water Setting", 0, 100, "%"));
      putInstrParam(code,  new ParameterInfo(4,  true, "Chip Blow Air Setting", 0, 100, "%"));
      putInstrParam(code,  new ParameterInfo(12, true, "Auto Chip Blow", new String [] { "OFF", "ON" }));
    }
    if (conf.indexOf(LIGHT) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(5,  true, "Instrument Light Setting", 0, 100, "%"));
      putInstrParam(code,  new ParameterInfo(14, true, "Instrument Light", new String[] {"OFF", "ON"}));
    }
    if (conf.indexOf(CURE) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(6,  true, "Curing Time", 0, 255, "sec")); 
    }
    // Both limit styles register an on/off switch plus a value under different ids: RPM uses 41
    // and 40 (100 to 40000 RPM), percentage uses 13 and 7 (0 to 100 %).
    if(conf.indexOf(POWERLIMIT_RPM) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(41, true, "RPM Limit", new String[] {"OFF", "ON"}));
      putInstrParam(code,  new ParameterInfo(40, true,"RPM Limit",100,40000,"RPM"));
    }
    if(conf.indexOf(POWERLIMIT_PERCENTAGE)>=0) 
    {
      putInstrParam(code,  new ParameterInfo(13, true, "Power Limit", new String[] {"OFF", "ON"}) );
      putInstrParam(code,  new ParameterInfo(7,  true,"Power Limit",0,100,"%"));
    }
    if (conf.indexOf(TORQUE) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(27, true, "Torque Limit", new String [] { "OFF", "ON" }));
      putInstrParam(code,  new ParameterInfo(28, true, "Torque Limit", 0, 100, "%"));
    }
    // Shares switch id 27 with TORQUE but keeps its value under id 60, with a range of 0 to 50 Ncm
    // instead of the percentage under 28.
    if (conf.indexOf(TORQUE_NCM) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(27, true, "Torque Limit", new String[] {"OFF", "ON"}));
      putInstrParam(code,  new ParameterInfo(60, true, "Torque Limit", 0, 50, "Ncm"));
    }
    if(conf.indexOf(AUTO_REV_TIME) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(46, true, "Auto Reverse Time", 0 , 60, "sec"));
    }
    
    if (conf.indexOf(SPEC_DRIVE_MODE) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(47, true, "Special Drive Mode", new String [] { "Normal" , "Stop" , "Stop Reverse", "Auto Forward", "Auto Reverse"} ));
    }
    
    if(conf.indexOf(REVERSE)>=0) 
    {
      putInstrParam(code,  new ParameterInfo(15, true, "Reverse Rotation", new String [] { "OFF", "ON" }) );
    }
    if (conf.indexOf(HEAT) >= 0) 
    {
      putInstrParam(code,  new ParameterInfo(56, true, "Heater", new String[] {"OFF", "ON"}));
    }
    
    // The two scaler power styles exclude each other: when both tags are present only the N_1_3
    // variant (id 58, 40 to 100 %) is registered.
    if(conf.indexOf(SCALER_PWR_RANGE_N_1_3) >= 0)
    {
      putInstrParam(code,  new ParameterInfo(58, true, "Power Range", 40, 100, "%"));
    }
    else if (conf.indexOf(SCALER_PWR_RANGE_STR) >= 0)
    {
      putInstrParam(code,  new ParameterInfo(59, true, "Power Range", new String[] {"Endodontics", "Scaling", "Restorative", "Periondontics", "Very High Power"}));
    }
    
    
  }
  
  /**
   * This must define all instruments which can appear in the selector, even if clients don't really
   * support them
   */
  protected void initConfigurationParams() 
  {    
    // Every call registers at least the five common parameters, so even codes with an empty tag
    // string have a parameter map. Codes not configured here make getInstrumentParameterList
    // return null.
    confInstrument(    0, "");
    confInstrument(    1, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + REVERSE);
    confInstrument(    2, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + REVERSE );
    confInstrument(    3, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + REVERSE );
    confInstrument(    4, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + REVERSE );
    confInstrument(    5, "");
    confInstrument(    6, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + QUICK);
    confInstrument(    7, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + QUICK);
    confInstrument(    8, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE            + QUICK);
    confInstrument(    9, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + QUICK);
    confInstrument(   10, CURE);
    confInstrument(   11, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + QUICK);
    confInstrument(   12, "");
    confInstrument(   13, "");
    confInstrument(   14, CURE);
    confInstrument(   15, SPRAYWATER  + LIGHT              + STERILE);
    confInstrument(   16, SPRAYWATER                       + STERILE);
    confInstrument(   17, CURE);
    confInstrument(   18, SPRAYWATER  + LIGHT              + STERILE);
    confInstrument(   19, "");
    confInstrument(   20, "");
    confInstrument(   21, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + REVERSE);
    confInstrument(   22, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + REVERSE);
    // The outer map keeps call order, so codes 22, 24 and 23 are iterated in that order.
    confInstrument(   24, SPRAY + CHIP + LIGHT + POWERLIMIT_PERCENTAGE + STERILE + REVERSE);
    confInstrument(   23, SPRAY + CHIP + LIGHT + POWERLIMIT_RPM + STERILE + REVERSE + TORQUE + SPEC_DRIVE_MODE + AUTO_REV_TIME);
    confInstrument(  129, SPRAY + CHIP + LIGHT + POWERLIMIT_RPM + STERILE + REVERSE + TORQUE + SPEC_DRIVE_MODE + AUTO_REV_TIME);
    confInstrument(   25, "");
    confInstrument(   26, "");
    
    // Tag combinations shared by the codes from 100 upward, which are what mapInstrIdToGarrerexId
    // produces from unit ids; for example unit id 10 maps to 105, which gets DEFAULT_TURBINE.
    final String DEFAULT_MICROMOTOR = SPRAY + CHIP + LIGHT + POWERLIMIT_RPM + STERILE + REVERSE + TORQUE + SPEC_DRIVE_MODE;
    final String DEFAULT_SCALER = SPRAYWATER  + LIGHT + STERILE;
    final String SCALER_WO_LIGHT = SPRAYWATER + STERILE;
    final String DEFAULT_SYRINGE = HEAT;
    final String DEFAULT_CURING_LIGHT = CURE;
    final String DEFAULT_TURBINE = SPRAY + CHIP + LIGHT + QUICK;
    final String DEFAULT_INTRACAM = "";
    
    confInstrument(  100, DEFAULT_MICROMOTOR);
    confInstrument(  101, DEFAULT_SCALER   );
    confInstrument(  102, DEFAULT_SYRINGE  );
    confInstrument(  103, DEFAULT_SYRINGE    + LIGHT);
    confInstrument(  104, DEFAULT_CURING_LIGHT);
    confInstrument(  105, DEFAULT_TURBINE);
    // Code 106 is the scaler default plus the ranged power setting, while 107 has no light and
    // uses the named power steps.
    confInstrument(  106, DEFAULT_SCALER + SCALER_PWR_RANGE_N_1_3);
    confInstrument(  107, SCALER_WO_LIGHT + SCALER_PWR_RANGE_STR);
    confInstrument(  108, DEFAULT_MICROMOTOR);
    confInstrument(  109, "");
    confInstrument(  110, "");
    confInstrument(  111, DEFAULT_MICROMOTOR);
    confInstrument(  112, "");
    confInstrument(  113, DEFAULT_TURBINE);
    confInstrument(  114, DEFAULT_MICROMOTOR);
    confInstrument(  115, DEFAULT_MICROMOTOR);
    confInstrument(  116, DEFAULT_SYRINGE);
    confInstrument(  117, DEFAULT_MICROMOTOR);
    confInstrument(  118, DEFAULT_MICROMOTOR);
    confInstrument(  119, DEFAULT_SCALER + SCALER_PWR_RANGE_STR);
    confInstrument(  120, DEFAULT_MICROMOTOR);
    
    // Like the micromotor set but without chip blow and light, and with the Ncm torque limit; used
    // only for code 121, which unit id 29 maps to.
    String implantMed = SPRAY + POWERLIMIT_RPM + STERILE + REVERSE + TORQUE_NCM + SPEC_DRIVE_MODE;
    
    confInstrument( 121,  implantMed);
    
    confInstrument(  122, DEFAULT_MICROMOTOR);
    confInstrument(  123, DEFAULT_SCALER + SCALER_PWR_RANGE_STR);
    confInstrument(  124, DEFAULT_SCALER);
    confInstrument(  125, DEFAULT_SYRINGE);
    confInstrument(  126, "");
    confInstrument(  127, "");

    // general parameters
    putGeneralParamInfo(new ParameterInfo(19, false, "Operating Light Intensity", 0,100,"%"));
    // Each general parameter gets its description plus a starting value in m_UnitParamValues,
    // which getParameter reads; light, power and RPM start at 0.
    updateGeneralParamIfNecessery(19, 0);
    putGeneralParamInfo(new ParameterInfo(20, false, "Instrument Power", 0,100,"%"));
    updateGeneralParamIfNecessery(20, 0);
    putGeneralParamInfo(new ParameterInfo(42, false, "Instrument RPM", 0 , 40000, "RPM"));
    updateGeneralParamIfNecessery(42, 0);
    putGeneralParamInfo(new ParameterInfo(52, false, "Base Swivel Angle", -1350 , 1350, "deg"));
    // Chair-based starting values are read from m_chair, so initVariables must create the chair
    // state before calling this method; a fresh ChairState has all of these at 0.
    updateGeneralParamIfNecessery(52, m_chair.baseSwivel);
    putGeneralParamInfo(new ParameterInfo(53, false, "Chair Swivel Angle", -1350 , 1350, "deg"));
    updateGeneralParamIfNecessery(53, m_chair.chairSwivel);
    putGeneralParamInfo(new ParameterInfo(54, false, "Bowl Angle", -1350 , 1350, "deg"));
    updateGeneralParamIfNecessery(54, m_chair.bowlAngle);
    putGeneralParamInfo(new ParameterInfo(22, false, "Backrest Angle", -800 , 60, "deg"));
    updateGeneralParamIfNecessery(22, m_chair.backrestAngle);
    // The language parameter lists every Languages constant, UNKNOWN included, by name with the
    // matching id, and starts at UNKNOWN until a configuration message names the language.
    putGeneralParamInfo(new ParameterInfo(57, false, "Language", allPossibleLanguageNames, allPossibleLanguageIds));
    //Initialize with unknown:
    updateGeneralParamIfNecessery(57, Languages.UNKNOWN.getId());
    

    // config values which are found via UnitInfo
    m_Configuration.put(3,  100);
    // Three fixed configuration entries; initVariables creates a new map before this runs, so no
    // entries from a previous session survive.
    m_Configuration.put(1,    2);  
    m_Configuration.put(21,  11);  
  }

  /**
   * Marks every maintenance type FINISHED, so the first STARTED message for any type produces an
   * event, and fills the language arrays in enum order. Chair, console, error and version state
   * stay null until initialize runs.
   */
  public Sovereign() 
  {
    //Set all maintenance states to FINISHED:
    maintenanceTypeToStateMapping = new HashMap<MaintenanceTypes, MaintenanceStates>();
    // A FINISHED starting state also means a FINISHED message before any start still emits an
    // event, because FINISHED is never suppressed.
    for(MaintenanceTypes maintenanceType : MaintenanceTypes.values()){
      maintenanceTypeToStateMapping.put(maintenanceType, MaintenanceStates.FINISHED);
    }
    
    // Enum order fixes array order, e.g. index 0 holds "English" and 0, and index 6 holds
    // "Unknown" and 6.
    Languages[] languages = Languages.values();
    for(int i = 0; i < languages.length; i++) {
      allPossibleLanguageIds[i] = languages[i].getId();
      allPossibleLanguageNames[i] = languages[i].getName();
    }
  }

  /**
   * Blocks the caller while the handler thread performs the handshake. counter starts at 15000 /
   * 100 = 150 and the loop breaks once it drops below zero, i.e. after 151 sleeps of 100 ms, about
   * 15.1 s; an interrupted sleep skips the decrement and so lengthens the wait.
   */
  public void initialize(UnitConnection connection) {

    // The state must be reset before the handler thread starts, because that thread immediately
    // begins parsing messages into it.
    m_conn = (SovereignConnection) connection;
    initVariables();
    
    m_connectionEstablished = false;
    
    m_lastHeartBeatTimestamp = System.currentTimeMillis();
    // The heartbeat timestamp is also the thread name suffix, so threads from separate initialize
    // calls get distinct names.
    Thread msgHandlerThread = new Thread(null, new MsgHandler(), "Sovereign-" + m_lastHeartBeatTimestamp);
    msgHandlerThread.start();

    long tStart = System.nanoTime();
    
    // Poll count derived from the handshake timeout: 15000 ms in 100 ms steps.
    int counter = (int)(CONN_ESTABLISHED_TIMEOUT / 100);
    while( ! m_connectionEstablished) {
      try {
        Thread.sleep(100);
        counter--;
        if(counter < 0)
          break;
      } catch (InterruptedException e) {
        logger.debug(e);
      }
    }
    // On timeout the caller side closes the connection and reports the loss; the handler thread
    // runs the same close-and-report steps when its own handshake fails.
    if( !m_connectionEstablished) {
      try {
        closeConnection();
      } catch (IOException ex) {
        logger.warn("closeConnection failed, already closed? : ", ex);
      }
      connectionLost();
    }

    long millis = (System.nanoTime() - tStart) / 1000000L;
    logger.debug("Sovereign initialization ended in " + millis + " ms. Connection established: " + m_connectionEstablished );
  }

  /**
   * Builds fresh current and old state objects and rebuilds the configuration and parameter-info
   * maps. Only the current consoles receive the shared value tables. m_UnitParamValues and
   * m_InstrParametersPerSlot are not replaced, so values from a previous session stay unless later
   * messages or initConfigurationParams overwrite them.
   */
  private void initVariables() {
    m_chair            = new ChairState();
    m_chairOld         = new ChairState();
    // The current consoles write into the shared tables; the old snapshots are created without
    // them and only hold copied values for comparison.
    m_instrConsole     = new InstrConsoleState(1, m_UnitParamValues, m_InstrParametersPerSlot);
    m_instrConsoleOld  = new InstrConsoleState(1);
    m_instrConsoleNurse= new InstrConsoleState(2, m_UnitParamValues, m_InstrParametersPerSlot);
    m_instrConsoleNurseOld = new InstrConsoleState(2);
    m_general          = new GeneralState();
    m_generalOld       = new GeneralState();
    m_errors           = new ErrorState();
    m_versions         = new Versions();
    
    //Clear the config object:
    m_Configuration = new Hashtable<Integer, Integer>();
    //Clear the previously created parameter infos:
    m_InstrParamInfos = new LinkedHashMap<Integer, Map<Integer, ParameterInfo>>();
    m_GeneralParamInfos = new LinkedHashMap<Integer, ParameterInfo>();
    // Must run after m_chair and the new maps exist, since it reads chair values and fills those
    // maps.
    initConfigurationParams();
  }

  /**
   * The handler thread passes messages here.
   * Note: This method is not synchronized, the whole message chain must be executed at once.
   * @param msg the message
   */
  private void handleStringMsg(String msg) {
    // Runs on the handler thread, both during the handshake and in the main loop; a null message
    // is ignored.
    if (msg == null) {
      return;
    }
    
    // The header is everything before the first ':' and the parameters everything after it, both
    // trimmed, e.g. "H: a=1 b=2" gives header "H" and params "a=1 b=2"; a message without ':' is
    // dropped with a warning.
    int firstDelimiter = msg.indexOf(":");
    if (firstDelimiter < 0) 
    {
      logger.warn("INVALID MSGTYPE: no event separator: " + msg);
      return;
    }
    
    String header = msg.substring(0, firstDelimiter).trim();
    String params = msg.substring(firstDelimiter + 1).trim();

    logger.trace(msg);
      
    // Headers are classified by prefix only; the specific kind is decided by the event and reply
    // dispatchers.
    if (header.startsWith(EVENT_PREFIX)) 
    {
      handleEventMessage(msg, header, params);
    }
    else if (header.startsWith(REPLY_PREFIX)) {
      handleReplyMessage(msg, header, params);
    }
    else 
    {
      logger.warn("handleMsg: Unknown message type! msg: " + msg);
    }
  }

  /**
   * Dispatches by startsWith in the order written, so the first matching prefix wins; any order
   * change matters wherever one constant is a prefix of another.
   */
  private void handleEventMessage(String msg, String header, String params) {
    if (header.startsWith(EVENT_ERROR_PREFIX)) {
      parseErrorMsg(header, params);
    } else if (header.startsWith(EVENT_CHAIR_STATUS)) {
      parseChairMsg(header, params);
    } else if (header.startsWith(EVENT_INSTR_STATUS)) {
      parseInstrumentMsg(header, params);
    } else if (header.startsWith(EVENT_LIGHT_STATUS)) {
      parseLightMsg(header, params);
    } else if (header.startsWith(EVENT_MAINT_STATUS)) {
      parseAndHandleMaintenanceMessage(params);
    } else if (header.startsWith(EVENT_FIRMWARE_UPLOADED)) {
      parseAndHandleFirmwareUploadEvent(params);
    } else {
      logger.warn("handleMsg: Unknown event type! msg: " + msg);
    }
  }

  /**
   * Because matching is by startsWith and the first match wins, a header starting with
   * REPLY_CHAIR_STATUS reaches parseChairMsg before the REPLY_CHAIR_STATUS_END test is tried, and
   * the same holds for the instrument settings pair.
   */
  private void handleReplyMessage(String msg, String header, String params) {
    if (header.startsWith(REPLY_CHAIR_STATUS)) {
      parseChairMsg(header, params);
    } else if (header.startsWith(REPLY_CHAIR_STATUS_END)) {
      // TODO trigger Event
    } else if (header.startsWith(CONFIG_PREFIX)) {
      parseConfigMsg(header, params);
    } else if (header.startsWith(REPLY_INSTR_SETTINGS)) {
      parseInstrSettingMsg(header, params);
    } else if (header.startsWith(REPLY_INSTR_SETTINGS_END)) {
      // TODO trigger Event
    } else if(header.startsWith(REPLY_SETTINGS_TRANSFER_PREFIX)) {
      parseSettingsTransferMsg(header, params);
    } else if(header.startsWith(REPLY_FIRMWARE_UPLOAD_PREFIX)) {
      parseFirmwareUploadReply(header, params);
    } else {
      logger.warn("handleMsg: Unknown reply event! msg: " + msg);
    }
  }
  
  /**
   * Runs under the monitor, so it waits while the firmware upload thread holds it outside wait();
   * the session listener therefore cannot change mid-upload.
   */
  private synchronized void parseAndHandleFirmwareUploadEvent(String params) {
    ArrayList<KeyValuePair> paramsInKeyValuePairs = splitParamsToKeyValuePairs(params);
    
    /* The unit sends an event whenever the progress changes. If the progress is 100, the update
     * process has finished. If the progress is a negative value, something has gone wrong. If the
     * progress is something else, the update process is still running and the progress is got from
     * the parameters. */ 
    Integer progressValue = null;
    
    // Takes the first progress pair. nValue is only filled when the value parsed as an integer; a
    // non-numeric value falls back to a string pair whose nValue stays 0.
    for(KeyValuePair pair : paramsInKeyValuePairs) {
      if(pair.key.equals(FIRMWARE_UPLOAD_PROGRESS)) {
        progressValue = pair.nValue;
        break;
      }
    }
    
    // With no active session the progress is dropped.
    if(firmwareUpdateListener == null) {
      return;
    }
    
    // Worked cases: -1 reports failure at the listener's last progress value and keeps the
    // listener; 42 reports "Installing firmware" at 42 of 100; 100 or more reports success and
    // ends the session. A message without the progress key changes nothing.
    if(progressValue != null) {
      if(progressValue.intValue() < 0) {
        //Something went wrong:
        firmwareUpdateListener.updateProgressed(firmwareUpdateListener.getProgressValue(), FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Firmware install failed",
                                                false, false);
      } else if(progressValue.intValue() < 100) {
        //The update process is still running:
        firmwareUpdateListener.updateProgressed(progressValue, FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Installing firmware", true, false);
      } else {
        //The update process has finished and the install was succesful:
        firmwareUpdateListener.updateProgressed(FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Firmware installed",
                                                false, true);
        firmwareUpdateListener = null; //The update session is over.
      }
    }
  }
  
  /**
   * Exact header comparison: only the OK reply grants the transfer, and every other header,
   * including unknown ones, refuses it. The requester sent its request while holding this monitor
   * and releases it only inside wait(), so this reply cannot arrive before the requester is
   * waiting.
   */
  private synchronized void parseSettingsTransferMsg(String header, String params) {
    logger.debug("Romexis received settings transfer message from Sovereign.");
    
    // The flag is the only result channel; the waiting method reads it after wait returns.
    if(header.equals(REPLY_SETTINGS_TRANSFER_OK)) {
      continueWithSettingsTransfer = true;
      logger.debug("Transfer is ok.");
    } else if(header.equals(REPLY_SETTINGS_TRANSFER_NOK)) {
      logger.debug("Transfer is not ok.");
      continueWithSettingsTransfer = false;
    } else {
      continueWithSettingsTransfer = false;
    }
    
    // Wakes every thread waiting on this object, including a firmware request waiting at the same
    // time; each waiter decides by its own flag.
    notifyAll();
  }
  
  /**
   * Same handshake as the settings reply, for REQUEST_FIRMWARE_UPLOAD; only the exact OK header
   * lets uploadFirmwareFile continue.
   */
  private synchronized void parseFirmwareUploadReply(String header, String params) {
    logger.debug("Romexis received firmware upload reply from Sovereign.");
    
    if(header.equals(REPLY_FIRMWARE_UPLOAD_OK)) {
      continueWithFirmwareUpload = true;
      logger.debug("Upload is ok.");
    } else if(header.equals(REPLY_FIRMWARE_UPLOAD_NOK)) {
      logger.debug("Upload is not ok.");
      continueWithFirmwareUpload = false;
    } else {
      continueWithFirmwareUpload = false;
    }
    
    notifyAll();
  }

  /**
   * Turns a maintenance status message into cleaning events. The message must carry both a task
   * type and a status; the status text is matched against the three MaintenanceStates messages,
   * and anything else is dropped with a warning.
   */
  private void parseAndHandleMaintenanceMessage(String params) {
    String[] parTable = params.split(" ");
    if (parTable.length == 0) {
      logger.warn("Error in MaintMsg format: " + params);
      return;
    }

    String maintenanceTypeString = null;
    String stateString = null;
    // Tokens without '=' are skipped; if a key appears twice, the later value wins.
    for (String param : parTable) {

      KeyValuePair pair = parseStringParam(param);
      if (pair != null) {
        if (pair.key.equals(MAINTENANCE_TASK_TYPE)) {
          //This is the currently active maintenance type:
          maintenanceTypeString = pair.strValue;
        } else if (pair.key.equals(MAINTENANCE_TASK_STATUS)) {
          //This is the state of the current maintenance task:
          stateString = pair.strValue;
        }
      }
    }

    //Check if the parsed values were valid:
    if (maintenanceTypeString == null || stateString == null) {
      return;
    }
    
    // The state is chosen by comparing the status text with each state's message, e.g. a status
    // equal to FAILED's message gives FAILED.
    MaintenanceStates newState = null;
    
    //Determine the new state:
    if (stateString.equals(MaintenanceStates.STARTED.getMessage())) {
      newState = MaintenanceStates.STARTED;
    } else if(stateString.equals(MaintenanceStates.FAILED.getMessage())) {
      newState = MaintenanceStates.FAILED;
    } else if(stateString.equals(MaintenanceStates.FINISHED.getMessage())) {
      newState = MaintenanceStates.FINISHED;
    } else {
      logger.warn("Unknown new maintenance state");
      return;
    }
    
    //Map the maintenance states to cleaning events. A single state can be mapped to multiple events.
    for (MaintenanceTypes maintenanceType : MaintenanceTypes.values()) {
      CleaningEventTypes cleaningEventType = null;
      
      //Get the current maintenance state:
      MaintenanceStates currentState = maintenanceTypeToStateMapping.get(maintenanceType);
      
      // A type whose message text matches none of the types produces no event of its own; only the
      // fail-others step below runs for it.
      if (maintenanceType.getMessage().equals(maintenanceTypeString)) {
        //Check if the old state was different or if the state is finished, since otherwise the message would always be emitted:
        if (currentState == newState && newState != MaintenanceStates.FINISHED) {
          continue;
        }
        
        //Get the correct event type from the mapping (use the maintenance states and types to find the matching event type):
        cleaningEventType = maintenanceStateAndTypeToEventTypeMapping.get(newState).get(maintenanceType);
        
        // Guards the lookup for a type without an entry in the inner map; such a message stops
        // processing for the remaining types.
        if(cleaningEventType == null) {
          logger.warn("Unknown maintenance type and/or state");
          return;
        }
        
        //Can create and add the event now:
        DentalUnitEvent event = newEvent(DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED, cleaningEventType.getCode(), m_sendAllEvents);
        // Events are only queued here; the handler loop posts them after the batch.
        addDentalUnitEvent(event);
        
        //Update the state mappings:
        maintenanceTypeToStateMapping.put(maintenanceType, newState);
      } else { //Need to fail other active tasks:
        // Only a new STARTED affects other types: any other type still marked STARTED gets its
        // FAILED event and is marked FAILED, so it produces no duplicate failure later. Example:
        // SHORT_FLUSH started, then LONG_FLUSH started gives FLUSH_AUTO_STARTED and
        // FLUSH_INSTR_FLUSH_SHORT_FAILED, in enum iteration order.
        switch(newState) {
          case STARTED:
            if(currentState == MaintenanceStates.STARTED) {
              //Failed, need to send a failure event:
              cleaningEventType = maintenanceStateAndTypeToEventTypeMapping.get(MaintenanceStates.FAILED).get(maintenanceType);
              
              //Can create and add the event now:
              DentalUnitEvent event = newEvent(DentalUnitEvent.Types.WC_OPERATION_STATUS_CHANGED, cleaningEventType.getCode(), m_sendAllEvents);
              addDentalUnitEvent(event);
            
              //Update the map so no events are created for this type:
              maintenanceTypeToStateMapping.put(maintenanceType, MaintenanceStates.FAILED);
            }
            break;
          
          //Ignore other states
          default:
            break;
        }
        
        //TODO: Handle other state switches
      }
      
    }
  }
  
  /**
   * Compares component by component over the unit's own components, padding the required version
   * with zeros. Unit {1, 0} against "1.0" gives true; {0, 9} gives false at the first component;
   * {1} against "1.2" gives true, because required components beyond the unit's length are never
   * read.
   */
  private boolean isProtocolAtLeastVersion(String version) {
    if(m_protocolVersion == null || version == null) {
      return false;
    }
    
    // The required string must parse; it is dereferenced without a null check.
    int[] required = parseProtocolVersion(version);
    
    for(int i = 0; i < m_protocolVersion.length; i++) {
      int req = 0;
      if(i < required.length) {
        req = required[i];
      }
      if(req < m_protocolVersion[i]) {
        return true;
      }    
      else if(req > m_protocolVersion[i]) {
        return false;
      }
    }
    
    // All compared components equal means the unit's version meets the requirement.
    return true;
  }
  
  /*
   * Compare data and create events
   */
  private void checkChangesAndCreateEvents() {
    // Reads and clears the send-all request in one place, so a single postUpdateEvents produces
    // exactly one full pass.
    boolean all = m_sendAllEvents;
    m_sendAllEvents = false;

    // Error events are built before the protocol check, so they are sent even to units that are
    // below protocol 1.0 or have not yet reported a version.
    if(m_errors != null) {
      LinkedList<Integer> errMsgs = null;
      if(all)
        errMsgs = m_errors.getAllAsserted();
      else
        errMsgs = m_errors.getNewAsserted();
      
      // In a full pass every currently asserted code is re-sent with the flag set; otherwise only
      // codes asserted since the previous pass are sent.
      for( Integer errCode : errMsgs) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_ASSERTED, errCode, all);        
        addDentalUnitEvent(e);
      }
      // Negations are always taken from the consumed list, and their flag is never set, even in a
      // full pass.
      LinkedList<Integer> negatedMsgs = m_errors.getNewNegated(); 
      for( Integer negCode : negatedMsgs) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.DIAGNOSTIC_CONDITION_NEGATED, negCode, false); // last flag always false for negated codes        
        addDentalUnitEvent(e);
      }
    }
    
    // Below protocol 1.0, or with no version known, the pass ends after errors; a full pass then
    // emits a single NOTHING event so the request still gets an answer.
    if(!isProtocolAtLeastVersion("1.0")) {
      if(all) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.NOTHING, 0, all);
        addDentalUnitEvent(e);
      }
      return;
    }
    
    // Each block fires on a changed value or in a full pass; the event value is the new reading.
    if(m_general != null && m_generalOld != null) {
      if( all || m_general.operatingLight != m_generalOld.operatingLight) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.OPLIGHT_LEVEL_CHANGED, m_general.operatingLight, all);
        addDentalUnitEvent(e);
      }
    }
    
    // The first pass after the handshake compares state parsed during the handshake with default
    // old snapshots, so any value that differs from the defaults is reported then.
    if(m_chair != null && m_chairOld != null) {
      if(all || m_chair.backrestAngle != m_chairOld.backrestAngle) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_BACKREST_ANGLE, m_chair.backrestAngle, all);
        addDentalUnitEvent(e);
      }
      if( all || m_chair.chairLift != m_chairOld.chairLift ) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_SEAT_HEIGHT, m_chair.chairLift, all);
        addDentalUnitEvent(e);
      }
      if(all || m_chair.backrestLength != m_chairOld.backrestLength) {
        // The backrest length event carries the raw value divided by ten with integer truncation,
        // e.g. 457 becomes 45.
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_BACKREST_LENGTH, m_chair.backrestLength/10, all);
        addDentalUnitEvent(e);
      }
      // Any of the four headrest values changing sends one event with value 0; listeners read the
      // actual position through getHeadrestJointPosition.
      boolean headrestChanged = 
          m_chair.headrestLength     != m_chairOld.headrestLength ||
          m_chair.headrestLengthOffset != m_chairOld.headrestLengthOffset ||
          m_chair.headrestAngleA     != m_chairOld.headrestAngleA ||
          m_chair.headrestAngleB     != m_chairOld.headrestAngleB;
      
      // The headrest, swivel and cuspidor events carry 0 rather than the readings, so listeners
      // must query the unit for the numbers.
      if(all || headrestChanged) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_HEADREST_POSITION, 0, all);
        addDentalUnitEvent(e);
      }
      // The two swivels share one event; their angles are readable through getParameter ids 52 and
      // 53.
      boolean swivelsChanged = m_chair.chairSwivel != m_chairOld.chairSwivel ||
                               m_chair.baseSwivel  != m_chairOld.baseSwivel;
      if(all || swivelsChanged) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.SWIVELS_CHANGED, 0, all);
        addDentalUnitEvent(e);
      }
      if(all || m_chair.bowlAngle != m_chairOld.bowlAngle) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CUSPIDOR_STATE_CHANGED, 0, all);
        addDentalUnitEvent(e);
      }
      if(all || m_chair.legrestAngle != m_chairOld.legrestAngle) {
        DentalUnitEvent e = newEvent(DentalUnitEvent.Types.CHAIR_LEGREST_ANGLE, m_chair.legrestAngle, all);
        addDentalUnitEvent(e);
      }
    }
    
    // Instrument event creation is delegated to the console objects, which compare themselves with
    // their old snapshots and receive this unit for building events.
    if(m_instrConsole != null && m_instrConsoleOld != null) {
      LinkedList<DentalUnitEvent> events = m_instrConsole.compareAndCreateEvents(this, m_instrConsoleOld, all);
      if(events != null) {
        for( DentalUnitEvent e : events ) {
          addDentalUnitEvent(e);
        }
      }
    }
    
    // The nurse console is compared even when no assistant console was reported; it was created in
    // initVariables either way.
    if(m_instrConsoleNurse != null && m_instrConsoleNurseOld != null) {
      LinkedList<DentalUnitEvent> events = m_instrConsoleNurse.compareAndCreateEvents(this, m_instrConsoleNurseOld, all);
      if(events != null) {
        for( DentalUnitEvent e : events ) {
          addDentalUnitEvent(e);
        }
      }
    }
  }

  /**
   * parse incoming instrument message
   */
  private void parseInstrumentMsg(String header, String params) {
    // Collects known keys as strings and parses them later. The slot, and for open, close and
    // insert the id, must be decimal integers, since Integer.parseInt is called on them here
    // without a catch.
    String[] parTable = params.split(" ");
    if (parTable.length == 0) {
      logger.warn("Error in InstrMsg format: " + params);
      return;
    }

    String what = null, power = null, slot = null;
    String instrId = null, settId = null, value = null;
    String strValue = null, units = null;
    
    for (String param : parTable) {

      KeyValuePair pair = parseStringParam(param);
      if (pair != null) {
        if (pair.key.equals(PARAM_INSTR_STATUS_WHAT)) {
          what = pair.strValue;
        } else if (pair.key.equals(PARAM_INSTR_STATUS_SLOT)) {
          slot = pair.strValue;
        } else if (pair.key.equals(PARAM_INSTR_STATUS_POWER)) {
          power = pair.strValue;
        } else if (pair.key.equals(PARAM_INSTR_STATUS_ID)) {
          instrId = pair.strValue;
        } else if (pair.key.equals(PARAM_INSTR_STATUS_N_VALUE)) {
          value = pair.strValue;
        } else if(pair.key.equals(PARAM_INSTR_STATUS_STR_VALUE)) {
          strValue = pair.strValue;
        } else if(pair.key.equals(PARAM_INSTR_STATUS_SETTING_ID)) {
          settId = pair.strValue;
        } else if(pair.key.equals(PARAM_INSTR_STATUS_UNITS)) {
          units = pair.strValue;
        }
      }
    }

    // A message needs both its kind and slot; without them it is only logged.
    if (what != null && slot != null) {
    	int nSlot = Integer.parseInt(slot);
    	// RUN updates power and is then also tested against the kinds below, since that chain is
    	// separate from this if.
    	if(what.equals(PARAM_INSTR_INFO_RUN)) {
    		if( power != null ) {
    			int nPower = Integer.parseInt(power);
    			m_instrConsole.setInstrPower(nSlot, nPower);
    			m_instrConsoleNurse.setInstrPower(nSlot, nPower);
    		} else {
    			logger.warn("Invalid power msg, no power param!");
    		}
    	}
    		
      // Every instrument update goes to both console objects with the same slot number; each
      // console keeps its own record of it.
      if( what.equals(PARAM_INSTR_INFO_START)) { 
        m_instrConsole.activeInstrumentRunning(nSlot);
        m_instrConsoleNurse.activeInstrumentRunning(nSlot);
      } 
    	else if( what.equals(PARAM_INSTR_INFO_STOP) ) {
    		m_instrConsole.activeInstrumentNotRunning(nSlot);
    		m_instrConsoleNurse.activeInstrumentNotRunning(nSlot);
    	} else if( what.equals(PARAM_INSTR_INFO_OPEN) ) {
    		// Unit instrument ids are translated with mapInstrIdToGarrerexId before they reach the
    		// consoles, e.g. unit id 16 arrives as code 1.
    		int nId = Integer.parseInt(instrId);
        nId = mapInstrIdToGarrerexId(nId);
    		m_instrConsole.instrumentActivated(nSlot, nId);
    		m_instrConsoleNurse.instrumentActivated(nSlot, nId);
    	} else if( what.equals(PARAM_INSTR_INFO_CLOSE) ) {
    		int nId = Integer.parseInt(instrId);
        nId = mapInstrIdToGarrerexId(nId);
    		m_instrConsole.instrumentInactivated(nSlot, nId);
    		m_instrConsoleNurse.instrumentInactivated(nSlot, nId);
    	} else if( what.equals(PARAM_INSTR_INFO_INSERT) ) {
        // Insert requires an id; without one the slot is left unchanged.
        if( instrId != null ) {
          int nId = Integer.parseInt(instrId);
          nId = mapInstrIdToGarrerexId(nId);
          m_instrConsole.instrChanged(nSlot, nId);
          m_instrConsoleNurse.instrChanged(nSlot, nId);
          } else {
            logger.warn("Invalid insert msg, no id param!");
          }
      } 
    	else if( what.equals(PARAM_INSTR_INFO_REMOVE) ) {
    	  // Removal records instrument code 0, the same code mapInstrIdToGarrerexId gives for unit
    	  // ids below 2.
    	  m_instrConsole.instrChanged(nSlot, 0);
    	  m_instrConsoleNurse.instrChanged(nSlot, 0);
    	} else if(what.equals(PARAM_INSTR_INFO_SETTING)) {
    	  // Setting events use the same six-argument parser as the settings reply path, passing
    	  // the raw strings.
    	  parseInstrSettingMsg(slot, instrId, settId, value, strValue, units);
    	} else if(what.equals(PARAM_INSTR_INFO_FREEZE)) {
    	  m_instrConsole.requestFreeze(nSlot);
    	  m_instrConsoleNurse.requestFreeze(nSlot);
    	} else if(what.equals(PARAM_INSTR_INFO_SAVE)) {
    	  m_instrConsole.requestSave(nSlot);
    	  m_instrConsoleNurse.requestSave(nSlot);
    	}
    } else {
      logger.warn("Error in InstrMsg format, no info or slot params: " + params);
    }
  }
  
  private void parseInstrSettingMsg(String header, String params) {
    // Reply form of a setting report: collects the same keys as the event parser and hands them to
    // the shared parser.
    String[] parTable = params.split(" ");
    if (parTable.length == 0) {
      logger.warn("Error in InstrMsg format: " + params);
      return;
    }

    String slot = null, instrId = null, settId = null, value = null;
    String strValue =  null, units = null;
    
    for( String param : parTable ) {
      KeyValuePair pair = parseStringParam(param);
      if (pair != null) {
        if(pair.key.equals(PARAM_INSTR_STATUS_SLOT)) {
          slot = pair.strValue;
        } else if (pair.key.equals(PARAM_INSTR_STATUS_ID)) {
          instrId = pair.strValue;
        } else if (pair.key.equals(PARAM_INSTR_STATUS_N_VALUE)) {
          value   = pair.strValue;
        } else if(pair.key.equals(PARAM_INSTR_STATUS_STR_VALUE)) {
          strValue = pair.strValue;
        } else if(pair.key.equals(PARAM_INSTR_STATUS_SETTING_ID)) {
          settId = pair.strValue;
        } else if(pair.key.equals(PARAM_INSTR_STATUS_UNITS)) {
          units = pair.strValue;
        }
      }
    }
    parseInstrSettingMsg(slot, instrId, settId, value, strValue, units);
  }
    
	/**
	 * Requires both instrument id and slot to be present, though only the slot is parsed; the id
	 * is not used further. Missing setting id gives -1 and skips the update; a missing numeric
	 * value is passed on as -1 alongside the string value and units.
	 */
	private void parseInstrSettingMsg(String slot, String instrId, String settId, String intValue, String strValue, String units) 
	{
	  if (instrId != null && slot != null) 
	  {
	    int nSlot = Integer.parseInt(slot);
	    int nValue = -1;
	    int nSettId = -1;
	    // Example: slot "2", setting "5", value "30" updates setting 5 on slot 2 with 30; slot
	    // "2", setting "5" and only a string value passes -1 plus that string.
	    if(settId != null) {
	      nSettId = Integer.parseInt(settId);
	    } 
	    
	    if(intValue != null) {
	      nValue = Integer.parseInt(intValue);
	    } 
	      
	    // Setting id 0 is accepted; only a missing (negative) id is skipped.
	    if(nSettId >= 0 ) {
	      m_instrConsole.instrSettingChanged(nSlot, nSettId, nValue, strValue, units);
	      m_instrConsoleNurse.instrSettingChanged(nSlot, nSettId, nValue, strValue, units);
	    }
	  } else {
	    logger.warn("Error in InstrSettMsg format, instr id or slot id missing");
	  }
	}

  /**
   * Translates the unit's instrument ids into the codes used by the parameter tables. Ids below 2
   * mean no instrument and give 0; ids 2 and 3 and any id not listed give 99.
   */
  private static int mapInstrIdToGarrerexId( int sovereignId ) {
    // Negative ids also land here and become 0.
    if (sovereignId < 2) {
      return 0;  // none
    }
  	// Each listed case returns a fixed code; for example 5 returns 100 and 24 returns 23.
  	switch(sovereignId) {
  	case 4: return 98;  // ASI instrument
  	case 5: return 100; // standard vario spray 
  	case 6: return 101; // vario scaler insert
  	case 7: return 102; // vario p 1/2 way oral spray
  	case 8: return 103; // vario p 3-way spray
  	case 9: return 104; // ultradent curing light
  	case 10: return 105; // turbine spray
  	case 11: return 106; // vario scaler insert, power 1:3
  	case 12: return 107; // vario sc compact ultradent
  	case 13: return 108; // active brush
  	case 14: return 109; // reserved 2
  	case 15: return 110; // reserved 3
  	case 16: return 1;   // m3 vario spray
  	case 17: return 111; // pixie 1:1
  	case 18: return 112; // pixie 6:1
  	case 19: return 113; // intra exc
  	case 20: return 16;  // endo porter
  	case 21: return 114; // micromega proxi
  	case 22: return 115; // vario p bayonet
  	case 23: return 116; // syringe single temp
  	case 24: return 23;  // endo system 6:1 -> IntrastarMini ID
  	case 25: return 117; // m5 proxi 
  	case 26: return 118; // micromega universal
  	case 27: return 119; // vario scaler
  	case 28: return 120; // mini triumf
  	case 29: return 121; // Mediplant
  	case 30: return 122; // p2
  	case 31: return 123; // vario super compact
  	case 32: return 124; // vario compact scaler
  	case 33: return 125; // syringe triple temp
  	case 34: return 126; // reserved 4
  	case 35: return 127; // reserved 5
  	case 36: return 128; // intra
  	case 37: return 17;  // L mate
    // Unit id 38 maps to code 129, which initConfigurationParams configures like code 23.
    case 38: return 129;
  	// Ids that are not listed, and 2 and 3, become 99.
  	default: return 99;  // unknown->slot empty
  	}
  }
    
    
    /**
     * Updates one chair reading per message. A value is stored only when it differs, both in
     * m_chair and, for most sources, in m_UnitParamValues under the matching parameter id;
     * headrest angles A and B update only the chair state, and unknown sources are ignored.
     */
    private void parseChairMsg(String header, String params) 
    {
      String[] parTable = params.split (" ");
      if (parTable.length == 0) {
        logger.warn("Error in ChairMsg format: " + params);
        return;
      }
      String source = null, value = null;
      for(String param : parTable) {
          KeyValuePair pair = parseStringParam(param);
                if( pair != null ) {
              if( pair.key.equals(PARAM_CHAIR_STATUS_SOURCE) ) {
                source = pair.strValue; 
              } else if( pair.key.equals(PARAM_CHAIR_STATUS_VALUE) ) {
                value = pair.strValue;
              } 
            } 
          }
      // The value must be a decimal integer; it is parsed without a catch.
      if( source != null && value != null ) {
            int nValue = Integer.parseInt(value);
            // A backrest change also recomputes the legrest angle and stores it under id 25, so
            // both readings change together.
            if( source.equals(CHAIR_SOURCE_BACK_ANGLE) ) {
              if( nValue != m_chair.backrestAngle ) {
                m_chair.backrestAngle = nValue;
                m_UnitParamValues.put(22, m_chair.backrestAngle);
                
                // calculate new legrest angle
                m_chair.legrestAngle = calcLegrestAngle(nValue);
                // Example: backrest 300 gives legrest -350, stored under id 25.
                m_UnitParamValues.put(25, m_chair.legrestAngle);
              }
            } else if( source.equals(CHAIR_SOURCE_HEADREST_LENGTH) ) {
              if( nValue != m_chair.headrestLength ) {
                m_chair.headrestLength = nValue;
                m_UnitParamValues.put(30, m_chair.headrestLength);
              }
            } else if( source.equals(CHAIR_SOURCE_HEADREST_ANGLE_A) ) {
              // Headrest angles are written unconditionally; checkChangesAndCreateEvents still
              // detects whether they changed.
              m_chair.headrestAngleA = nValue;
            } else if( source.equals(CHAIR_SOURCE_HEADREST_ANGLE_B) ) {
              m_chair.headrestAngleB = nValue;
            } else if( source.equals(CHAIR_SOURCE_SWIVEL_CHAIR) ) {
              if( nValue != m_chair.chairSwivel )
              {
                m_chair.chairSwivel = nValue;
                m_UnitParamValues.put(53, m_chair.chairSwivel); 
              }
            } else if( source.equals(CHAIR_SOURCE_SWIVEL_BASE) ) {
              if( nValue != m_chair.baseSwivel )
              {
                m_chair.baseSwivel = nValue;
                m_UnitParamValues.put(52, m_chair.baseSwivel);
              }
            } else if( source.equals(CHAIR_SOURCE_LIFT) ) {
              if( nValue != m_chair.chairLift )
              {
                m_chair.chairLift = nValue;
                m_UnitParamValues.put(21, m_chair.chairLift);
              }
            } else if( source.equals(CHAIR_SOURCE_BACK_LENGTH) ) {
              if( nValue != m_chair.backrestLength ) {
                m_chair.backrestLength = nValue;
                m_UnitParamValues.put(55, m_chair.backrestLength);
              }
            } else if ( source.equals(CHAIR_SOURCE_BOWL_ANGLE) ) {
              if( nValue != m_chair.bowlAngle )
              {
                m_chair.bowlAngle = nValue;
                m_UnitParamValues.put(54, m_chair.bowlAngle);
              }
              m_chair.bowlAngle = nValue;
            } 
      } else {
            logger.warn("Error in ChairMsg format, no source or value params: " + params);
      }
    }

  /**
   * Calculate new legrest angle.
   * 
   * @param backrestAngle the backrest angle, clamped to the allowed range
   * @return the legrest angle
   */
    private static int calcLegrestAngle(int backrestAngle) {
      int aLegrest = 0;
      // Clamps into [MAX_BACKREST_ANGLE, MIN_BACKREST_ANGLE], i.e. [-60, 800]: here the MAX
      // constant is the numeric lower bound and MIN the upper.
      if (backrestAngle < ChairState.MAX_BACKREST_ANGLE) {
        logger.warn("Backrest angle too deep?! : " + backrestAngle);
        backrestAngle = ChairState.MAX_BACKREST_ANGLE;
      }
      // Example: 1000 is clamped to 800 and -100 to -60, each with a warning.
      if (backrestAngle >  ChairState.MIN_BACKREST_ANGLE) {
        logger.warn("Backrest angle too small?! : " + backrestAngle);
        backrestAngle = ChairState.MIN_BACKREST_ANGLE;
      }
  
      // Both branches compute -backrestAngle - 50, so after clamping the result ranges from 10 (at
      // -60) to -850 (at 800); 0 gives -50 and -30 gives -20.
      if (backrestAngle < 0) {
        // -30 -> -20
        // -50 -> 0
        int factor = -1;
        aLegrest = (factor * backrestAngle) - 50;
      } else {
        // backrest angle is positive.
        int factor = -1;
        aLegrest = (factor * backrestAngle) - 50;
      }
      
      // The legrest is derived only here; no message sets it directly.
      return aLegrest;
    }

    private void parseErrorMsg(String header, String params) 
    {
      // Takes the error code from the code key, then derives a number from its "group-value" form.
      String[] parTable = params.split (" ");
      if (parTable.length == 0) {
          logger.warn("Error in ErrorMsg format: " + params);
          return;
      }
      String code = null;
      for(String param : parTable) {
          KeyValuePair pair = parseStringParam(param);
        if( pair != null ) {
              if( pair.key.equals(PARAM_ERROR_CODE) ) {
                code = pair.strValue; 
              } 
            }
          }
      // An empty code is logged and ignored.
      if( code != null && code.length() != 0 ) {
            int nCode = -1;

            try {
              // The code must look like "group-value": "3-17" gives 3 * 1000 + 17 = 3017, and
              // "1-2-3" gives 1002 because later parts are ignored.
              String[] codeSplit = code.trim().split("-");
              if( codeSplit.length > 1 ) {
                int nGroup = Integer.parseInt(codeSplit[0]);
                int nVal = Integer.parseInt(codeSplit[1]);
                // Without a '-' the split has one part, nCode stays -1 and the message is rejected
                // below; a non-numeric part has the same effect through the caught exception.
                nCode = nGroup*1000 + nVal;
              }
            }
              catch(NumberFormatException ex) {
                logger.debug(ex);
              }
      // Every negative result is rejected, so only non-negative codes reach the error state.
      if(nCode < 0) {
        logger.warn("Error in ErrorCode format: " + params);
        return;
      } else {
        // The header suffix decides the direction: the ON suffix asserts the code and the OFF
        // suffix negates it.
        if( header.endsWith(EVENT_ERROR_ON_SUFFIX) ) {
          m_errors.assertErr(nCode);
        } else if( header.endsWith(EVENT_ERROR_OFF_SUFFIX)) {
          m_errors.negateErr(nCode);
        } else {
          logger.warn("Sovereign: handleErrorMsg: invalid error msg header: '" + header + "'");
        }
      }
      } else {
        logger.warn("Could not find error code from params: " + params);
      }
    }

    private void parseLightMsg(String header, String params) {
      // Reads the operating light intensity; only parameters with integer values are considered.
      String[] parTable = params.split(" ");
      if (parTable.length == 0) 
      {
        logger.warn("Error in LightMsg format: " + params);
        return;
      }
      int intensity = -1;
      for (String param : parTable) {
        // parseIntParam returns null for non-numeric values, so such tokens are skipped and
        // intensity can stay -1.
        KeyValuePair pair = parseIntParam(param);
        if (pair != null) {
          if (pair.key.equals(PARAM_LIGHT_STATUS_INTENSITY)) {
            intensity = pair.nValue;
          }
        }
      }
      // allow non-negative intensity
      if( intensity >= 0 && intensity != m_general.operatingLight) {
        // Stored only when non-negative and different; the general parameter id 19 mirrors it for
        // getParameter.
        m_general.operatingLight = intensity;
        m_UnitParamValues.put(19, m_general.operatingLight );
      }
      else {
        // Also logged when the same intensity arrives again, not only on format errors.
        logger.warn("Error in LightMsg format or the intensity value didn't change: " + params);
      }
    }


  /**
   * Handles configuration messages. The end header completes the handshake, the unit-name header
   * stores the trimmed name, and CONFIG_UNIT messages carry key=value pairs interpreted below;
   * other headers are only logged.
   */
  private void parseConfigMsg(String header, String params) {
    // This flag is the handshake's exit condition in establishConnection.
    if (header.equals(CONFIG_END)) {
      m_configDataReceived = true;
    }else if ( header.equals(CONFIG_UNIT_NAME) ) {
      m_unitName = params.trim();
    }
    else if (header.equals(CONFIG_UNIT)) {
      // Collects every key that any configuration variant uses; the value of 'what' decides which
      // of them matter.
      String[] parTable = params.split (" ");
      if (parTable.length == 0) {
        logger.warn("Error in ConfigMsg format: " + params);
        return;
      }
      String what = null, version = null, type = null;
      String slot = null, min = null, max = null, id = null;
      String language = null;
      for(String param : parTable) {
        KeyValuePair pair = parseStringParam(param);
        if( pair != null ) {
          if( pair.key.equals(CONFIG_PARAM_WHAT) ) {
            what = pair.strValue; 
          } else if( pair.key.equals(CONFIG_PARAM_VERSION) ) {
            version = pair.strValue;
          } else if( pair.key.equals(CONFIG_PARAM_TYPE) ) {
            type = pair.strValue;
          } else if( pair.key.equals(CONFIG_PARAM_SLOTS) || pair.key.equals("slot") ) {
            // The slot count accepts both CONFIG_PARAM_SLOTS and the literal key "slot".
            slot = pair.strValue;
          } else if( pair.key.equals(CONFIG_PARAM_MIN) ) {
            min = pair.strValue;
          } else if( pair.key.equals(CONFIG_PARAM_MAX) ) {
            max = pair.strValue;
          } else if( pair.key.equals("id") ) {
          	id = pair.strValue;      	
          } else if( pair.key.equals(CONFIG_PARAM_LANGUAGE) ) {
            language = pair.strValue;
          }
        }
      }
      // Messages without 'what' are rejected with a warning.
      if( what != null ) {
        // Any message carrying a version is consumed here: the protocol version is parsed,
        // mainboard and gui versions are stored as strings, and versions for other targets are
        // ignored.
        if( version != null) {
          // The protocol version controls whether change events are sent and whether a UI factory
          // is offered.
          if(what.equals(CONFIG_VALUE_PROTOCOL) ) {
            m_protocolVersion = parseProtocolVersion(version);
            logger.info("Protocol version: " + version);
            return;
          }
          else if( what.equals(CONFIG_VALUE_MAINBOARD)) {
            m_versions.mainboard = version;
            return;
          }
          else if( what.equals(CONFIG_VALUE_GUI)) {
            m_versions.gui = version;
          }
          // Returning here means a version message never reaches the console or language handling.
          return;
        }
        
        // Console messages come in two forms: one with min and max initializes a console, one with
        // id and slot reports an instrument already inserted in that slot. A console message with
        // neither form reaches the language test and ends silently.
        if( what.equals(CONFIG_VALUE_CONSOLE)) {
          if( min != null && max != null ) {
            handleConsoleInitMsg(type, slot, min, max);
            return;
          } else if( id != null && slot != null ) {       
            // The id and slot must be decimal integers; the id is translated like in instrument
            // messages before both consoles record it.
            int nId = Integer.parseInt(id);
        	  nId = mapInstrIdToGarrerexId(nId);
            int nSlot = Integer.parseInt(slot);
            m_instrConsole.instrChanged(nSlot, nId);
            m_instrConsoleNurse.instrChanged(nSlot, nId);
            return;
          }
        }
        
        // The language name must exactly match one of parameter 57's value names, which are the
        // Languages names including "Unknown". For example "German" stores id 3; an unlisted name
        // stores UNKNOWN's id 6.
        if(what.equals(CONFIG_PARAM_LANGUAGE)) {
          if(language != null) {
            // Relies on initConfigurationParams having registered parameter 57 during initialize.
            ParameterInfo parameterInfo = getParameterInfo(57);
            String[] allowedLanguages = parameterInfo.getValueNames();
            boolean languageFound = false;
            
            // Stops at the first match, since the names are unique.
            for(String allowedLanguage : allowedLanguages) {
              if(language.equals(allowedLanguage)) {
                //The language is allowed:
                Integer languageId = Languages.getLanguageIdByName(language);
                
                if(languageId != null) {
                  updateGeneralParamIfNecessery(57, languageId);
                  languageFound = true;
                } else {
                  //This should never happen:
                  updateGeneralParamIfNecessery(57, Languages.UNKNOWN.getId());
                  logger.warn("Error in ConfigMsg language format. Language was allowed but the id unknown: " + params);
                }
                break;
              }
            }
            
            // Any name outside the list resets the language to UNKNOWN rather than keeping the
            // previous value.
            if(languageFound == false) {
              updateGeneralParamIfNecessery(57, Languages.UNKNOWN.getId());
              logger.warn("Error in ConfigMsg language format or illegal language: " + params);
            }
            
            return;
          }
          logger.warn("Error in ConfigMsg language format: " + params);
          return;
        }
        
        
      } else {
        logger.warn("Error in ConfigMsg format: " + params);
        return;
      }
    } else {
      logger.warn("Unknown ConfigMsg: " + header);
    }
  }
  
  /**
   * Sets up a console's slot layout. The dentist type is 1 and the assistant type is 2; current
   * and old copies are initialized with the same sizes so their comparisons line up. A parse
   * failure initializes nothing.
   */
  private void handleConsoleInitMsg(String type, String slots, String min, String max) {
    int nType = -1, nSlots = -1, nMin = -1, nMax = -1;
    
    try {
      // type must not be null, because equals is called on it; the caller passes it without a
      // check.
      if(type.equals(CONFIG_VALUE_CONSOLE_DENTIST)) {
        nType = 1;
      } else if(type.equals(CONFIG_VALUE_CONSOLE_ASSISTANT)) {
        nType = 2;
      } 
      nSlots = Integer.parseInt(slots);
      nMin = Integer.parseInt(min);
      nMax = Integer.parseInt(max);
      
      // An unknown type still parses the numbers but initializes no console.
      if( nType == 1 ) {
        m_instrConsole.initialize(nSlots, nMin, nMax);
        m_instrConsoleOld.initialize(nSlots, nMin, nMax);
      } else if( nType == 2 ) {
        m_instrConsoleNurse.initialize(nSlots, nMin, nMax);
        m_instrConsoleNurseOld.initialize(nSlots, nMin, nMax);
        // Only an assistant console init makes getInstrConsoles include the nurse console.
        m_hasNurseConsole = true;
      } else {
        logger.warn("Sovereign: handleConsoleInitMsg: Unknown console type: " + type);
      }

    } catch( NumberFormatException e ) {
      logger.warn("Sovereign: handleConsoleInitMsg: failed because of invalid parameters");
    }

  }

  /**
   * Splits on dots and parses each part, e.g. "1.2.3" gives {1, 2, 3}. When a part is not numeric,
   * the partly filled array is returned, so "1.x" gives {1, 0}.
   */
  private static int[] parseProtocolVersion(String version) {
    if (version == null)
      return null;
    int nVer[] = null;
    try {
      // The dot is in a character class because split takes a regular expression, where a bare '.'
      // would match any character.
      String[] split = version.split("[.]");
      nVer = new int[split.length];
      for (int i = 0; i < nVer.length; i++) {
        nVer[i] = Integer.parseInt(split[i]);
      }
      return nVer;
    } catch (NumberFormatException e) {
      logger.warn("Exception while parsing protocol version : " + e.getMessage());
    }
    return nVer;
  }

  /**
   * Turns "a=1 b=x" into pairs: integers are tried first, so a=1 has nValue 1 and a null strValue,
   * while b=x falls back to a string pair with nValue 0. Tokens without '=' are dropped, and null
   * is returned only when splitting yields no tokens.
   */
  private static ArrayList<KeyValuePair> splitParamsToKeyValuePairs(String params)
  {
    String[] parTable = params.split(" ");
    if (parTable.length == 0) {
      logger.warn("Error in message params format: " + params);
      return null;
    }

    ArrayList<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

    for (String param : parTable) {

      // Trying the integer form first means numeric values never populate strValue.
      KeyValuePair pair = parseIntParam(param);
      if (pair == null) {
        pair = parseStringParam(param);
      }

      if (pair != null) {
        keyValuePairs.add(pair);
      }
    }
    return keyValuePairs;
  }

  /**
   * Splits one "key=value" token. The key is the text before the first '=' and the value the text
   * up to the next '=', so "a=b=c" gives key a and value b; "a" or "a=" gives null, because split
   * drops trailing empty parts.
   */
  private static KeyValuePair parseStringParam(String param) {
    KeyValuePair pair = null;
    // split takes a regular expression, but '=' has no special meaning there.
    String[] keyValue = param.split("=");
    if (keyValue.length >= 2) {
      pair = new KeyValuePair();
      pair.key = keyValue[0];
      pair.strValue = keyValue[1];

    }
    return pair;
  }
    
  /**
   * Integer variant of parseStringParam: same splitting, but a value that does not parse makes the
   * whole result null so the caller can try the string form.
   */
  private static KeyValuePair parseIntParam(String param) {
    KeyValuePair pair = null;
    String[] keyValue = param.split("=");
    if( keyValue.length >= 2 ) {
      pair = new KeyValuePair();
      pair.key = keyValue[0];
      int val = -1;
      try {
        val = Integer.parseInt(keyValue[1]);
      } catch(NumberFormatException ex) {
        return null; // do not assign strValue if not int
      }
      pair.nValue = val;
    }
    return pair;
  }

  /**
   * @return true once the configuration data has been received
   */
  private boolean handshakeDataReceived() {
    // Exit condition of the handshake loop; becomes true once the configuration-end header has
    // been parsed.
    return m_configDataReceived;
  }    

  /**
   * Processes message queue until the configuration data has been received, the connection closes or time has run out.
   * @param timeout timeout in milliseconds
   * @return true if the connection was established
   */
  private boolean establishConnection(long timeout) {
    // Runs on the handler thread before the main loop and handles messages exactly like the main
    // loop, without creating change events. It succeeds when the configuration end arrives, fails
    // on a connection-closed message or timeout, and treats any exception from parsing as failure.
    boolean success = true;

    try {
      long startTime = System.currentTimeMillis();
      // Messages after the configuration end in the same batch are still handled, since the flag
      // is only checked between batches.
      while (success && ! handshakeDataReceived()) {
        LinkedList<Msg> events = m_conn.getMessages();
        if (events.size() > 0) {
          for( Msg event : events ) {
            if( event.isString() ) {
              String strEvent = event.getStringData();
              // The break leaves only the batch loop; the outer loop then ends because success is
              // false.
              if(strEvent.equals(MSG_CONNECTION_CLOSED)) {
                logger.warn("msg 'connection lost' while establishing connection");
                success = false;
                break;
              }
              // Handled messages update state directly; the differences are reported by the first
              // main-loop pass.
              handleStringMsg(strEvent); 
            }
            else if( event.isBinary() ) { 
              logger.warn("Sovereign: received binary message! TODO! " + event.toString());
            }
          }
        }

        // The timeout is checked after each batch, so the real limit can exceed it by one
        // getMessages call.
        long curTime = System.currentTimeMillis();
        if( (curTime - startTime) > timeout ) {
          logger.warn("Timeout while establishing connection");
          success = false;
          break;
        }
      }
    } catch( Exception ex ) {
      logger.warn("Sovereign: establishConnection: ", ex);
      success = false;
    }
    
    // The CONNECTION_ESTABLISHED event is only queued here; the first main-loop pass posts it
    // together with the change events.
    if( success ) {
      addDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_ESTABLISHED, 0, false));
      return true;
    }
    return false;
  }

  @Override
  public boolean isConnected() {
    // Before initialize there is no connection and the unit reports itself as disconnected.
    if( m_conn != null ) {
      return m_conn.isConnected();
    }
    return false;
  }

    
  /**
   * Ends the session for listeners: a firmware update below 100 % is reported as failed, the
   * CONNECTION_LOST event is queued behind anything still pending, the whole queue is posted, and
   * then every listener is dropped.
   */
  private synchronized void connectionLost() {
    // A session already at 100 % is cleared without another progress report.
    if(firmwareUpdateListener != null && firmwareUpdateListener.getProgressValue() < FIRMWARE_UPLOAD_PROGRESS_MAXIMUM) {
      firmwareUpdateListener.updateProgressed(firmwareUpdateListener.getProgressValue(), FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Connection lost",
                                              false, false);
      firmwareUpdateListener = null;  
    } else {
      firmwareUpdateListener = null;  
    }
      
    // Posting right here delivers events that were still pending before the listeners are removed.
    addDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_LOST, 0, false));
    postDentalUnitEvents();
    removeAllEventListeners();
  }
  
  /**
   * Protected so that the console objects, which receive this unit, can build events with the same
   * source.
   */
  protected DentalUnitEvent newEvent(DentalUnitEvent.Types eventType, int eventValue, boolean all) {
    return new DentalUnitEvent(this, eventType, eventValue, all);
  }


  /**
   * Drains the queue in FIFO order and gives each event to the listeners from the last registered
   * to the first. Callbacks run on the posting thread while it holds this monitor; a listener that
   * starts a settings transfer from the handler thread waits until its reply timeout, because that
   * same thread would have to read the reply.
   */
  private synchronized void postDentalUnitEvents() {
    Iterator<DentalUnitEvent> itr = m_eventQueue.iterator();
    while (itr.hasNext()) {
      DentalUnitEvent event = itr.next();
      itr.remove();
      // Null entries are skipped; addEventListener never adds null.
      for (int i = m_listeners.size() - 1; i >= 0; i--) {
        DentalUnitEventListener el = m_listeners.get(i);
        if (el != null)
          el.eventReceived(event);
      }
    }
  }

  /**
   * Queues an event for the next posting; synchronized with the draining in postDentalUnitEvents.
   */
  protected synchronized void addDentalUnitEvent(DentalUnitEvent event) {
    m_eventQueue.addLast(event);
  }

  /*
   * Return the Sovereign unit type
   */
  public int getUnitType() {
    // Unit type number that setSettings compares with the type recorded in incoming settings
    // objects.
    return 3;
  }

  /**
   * Closes the connection
   */
  public void closeConnection() throws IOException {
    m_conn.closeConnection();

  }

  /**
   * These version getters always report "?"; only the firmware version comes from the unit.
   */
  public String getProxyVersion() {
    return "?";
  }

  public String getClientVersion() {
    return "?";
  }

  public String getBootloaderVersion() {
    return "?";
  }

 /**
  * Sends key press to Sovereign.
  * Not supported by Sovereign.
  */
  public boolean pressKey(int key, int time) {
    // Key presses are not supported: only logged, and false reports that nothing was sent.
    logger.trace("keyPressed: keycode: " + key);
    return false;
  }

  /**
   * Sends key release to Sovereign.
   * Not supported by Sovereign.
   */
  public void releaseKey() {
    // No-op apart from the trace log, matching pressKey.
    logger.trace("releaseKey");
  }

  /**
   * Returns four zeros; no cartesian headrest position is tracked.
   */
  public int[] getHeadrestPosition() {
    // return {Px, Py, AngA, AngB};
    
    int[] hrpos = new int[4];
    
    return hrpos;
  }

  /**
   * Headrest length and angles A and B as last parsed from chair messages; the headrest length
   * starts at 100.
   */
  public int[] getHeadrestJointPosition() {
    // return {Pz, AngA, AngB};
    
    int[] hrpos = new int[3];
    hrpos[0] = m_chair.headrestLength;
    hrpos[1] = m_chair.headrestAngleA;
    hrpos[2] = m_chair.headrestAngleB;
    
    return hrpos;
  }

  /**
   * Both operating-light position getters return zero arrays of three.
   */
  public int[] getMotorLightPosition() {
    // return {Px, Py, AngA};
    
    int[] lightPos = new int[3];
    

    return lightPos;
  }

  public int[] getMotorLightJointPosition() {
    // return {Pz, AngA, AngB};
    
    int[] lightPos = new int[3];
    

    return lightPos;
  }

  //Not needed for Sovereign, send some dummy data
  private final byte[] DUMMY_DISPLAY_DATA = new byte[4]; 
    
  /**
   * The same zero-filled array instance is returned on every call, so a caller that writes into it
   * changes what later callers get.
   */
  public byte[] getDisplayData() {
    return DUMMY_DISPLAY_DATA;
  }

  public Set<Integer> getDisplayIndicators() {
    // Returns null rather than an empty set.
    return null;
  }

  public int getServiceMode() {
    // Callers must not expect a service mode from this unit.
    throw new UnsupportedOperationException("Sovereign doesn't have service modes.");
  }
  
  public void postUpdateEvents() {
    // Only sets the flag; the events are created and posted by the handler thread on its next
    // pass.
    m_sendAllEvents = true;
  }

  /**
   * Returns right after starting the upload thread. The thread holds this monitor for its whole
   * run except while uploadFirmwareFile waits for the unit's permission. Installation progress
   * then arrives as unit events through parseAndHandleFirmwareUploadEvent, using the listener
   * stored here, which replaces any previous session's listener.
   */
  public synchronized void updateUnitFirmware(File firmwareFile, FirmwareUpdateListener listener) throws IOException {
    //Update the listener to a class scope variable:
    firmwareUpdateListener = listener;
    
    // The upload thread reads the shared listener field rather than the parameter, so
    // connectionLost clearing it is visible here once the monitor is held.
    Thread updateThread = new Thread(null, new Runnable() {
      public void run() { synchronized (Sovereign.this) { // the handler thread may not end the session meanwhile
        // Progress stays at 0 through the upload phase; real percentages only come from the unit
        // during installation.
        firmwareUpdateListener.updateProgressed(0, FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Starting firmware file upload", true, false);
        
        firmwareUpdateListener.updateProgressed(0, FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Firmware file upload in progress", true, false);
        
        boolean succesful = false;
        
        try {
          // uploadFirmwareFile is synchronized as well; the thread already holds the monitor, so
          // the lock is re-entered.
          succesful = uploadFirmwareFile(firmwareFile);
        } catch(GARREREXException e) {
          logger.debug("Failed sending firmware file.", e);
          succesful = false;
        }
        
        // A successful upload leaves the session open for installation progress; a failure ends it
        // at once.
        if(succesful) {
          firmwareUpdateListener.updateProgressed(0, FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Firmware file uploaded", true, false);
        } else {
          firmwareUpdateListener.updateProgressed(0, FIRMWARE_UPLOAD_PROGRESS_MAXIMUM, "Upload failed", false, false);
          firmwareUpdateListener = null; //We won't get updates for this upload session.
        }
      } }
    }, "Sovereign firmware upload thread");
    
    updateThread.start();
  }

  public String getFirmwareVersion() {
    // Mainboard version from the configuration messages, or "?" until one has arrived.
    if(m_versions.mainboard != null) {
      return m_versions.mainboard;
    }
    return "?";
  }

  /* Accepts regular .tar files up to the maximum firmware file size */
  public boolean isFirmwareCompatible(File firmwareFile) {
    // Accepts regular files whose name ends in ".tar" in any letter case and whose size is at most
    // the limit; for example "FW.TAR" of 5 MB passes, while a directory or an 11 MB file fails.
    if(!firmwareFile.getName().toLowerCase().endsWith(FIRMWARE_FILE_EXTENSION) || !firmwareFile.isFile() ||
        firmwareFile.length() > MAX_FIRMWARE_FILESIZE) {
      return false;
    }
    
    return true;
  }

  /**
   * Locking is not supported: these methods do nothing and the default lock state reads 0.
   */
  public void lockUnit() {
  }
  public void releaseUnitLock() {
  }
  public void setDefaultLockState(int lockState) {
  }
  public int getDefaultLockState() {
    return 0;
  }
  
  /**
   * Add an event listener.
   * Only 'new' listeners are added to the list (i.e. duplicates are not added).
   */
  public synchronized void addEventListener(DentalUnitEventListener listener) {
    // Duplicates are detected with equals, and null listeners are ignored.
    if (listener != null) {
      if (m_listeners.contains(listener) == false) {
        m_listeners.add(listener);
      }
    }
  }

  /**
   * Remove an event listener.
   */
  public synchronized void removeEventListener(DentalUnitEventListener listener) {
    // Removes the first equal entry; an unregistered listener is ignored.
    if (listener != null) {
      m_listeners.remove(listener);
    }
  }

  /**
   * Clears all event listeners.
   */
  public synchronized void removeAllEventListeners() {
    // A new empty list replaces the old one; both methods hold the same monitor as the posting
    // loop.
    m_listeners = new ArrayList<DentalUnitEventListener>();
  }

  public Map<Integer, Integer> getConfiguration() {
    // Returns the live map rebuilt by initialize, not a copy.
    return m_Configuration;
  }

  /**
   * TODO: target parameter implementation
   */
  public int getParameter(int parameterName) {
    // Reads a unit-level value. Unknown ids are only logged; ids described as instrument
    // parameters throw IllegalArgumentException. The id must have a stored value, because the
    // Integer from the table is unboxed to int.
    ParameterInfo info = m_GeneralParamInfos.get(parameterName);
    if (info == null)
      logger.debug("Bug in GARREREX, no ParameterInfo available for parameter '" + parameterName + "'");
    if ( info != null )
      if (info.isInstrumentParameter())
        throw new IllegalArgumentException(); // this is not a general parameter
    // Values come from m_UnitParamValues, which the chair, light and config parsers keep current.
    return m_UnitParamValues.get(Integer.valueOf( parameterName ));
  }

  public void setParameter(int parameterName, int value) {
    // Parameters cannot be written to this unit; every call throws.
    throw new RuntimeException("INTERNAL ERROR sovereign setParameter() not implemented");
  }

  public Map<Integer, ParameterInfo> getParameterList() {
    // Returns the live general parameter map, not a copy.
    return m_GeneralParamInfos;
  }

  public Map<Integer, ParameterInfo> getInstrumentParameterList( int code)  {
    // Note! returns null if the instrument does not have parameter infos.
    return m_InstrParamInfos.get(code);
  }
  
  public ParameterInfo getParameterInfo(int id){
    // Looks up only general parameters; instrument parameter infos are reached through
    // getInstrumentParameterList.
    ParameterInfo info = m_GeneralParamInfos.get(id);
    if (info == null)
      logger.debug("Bug in GARREREX, no ParameterInfo available for parameter '" + id + "'");
    return info;  
  }

  public int getInstrumentHistorySize() {
    // No instrument history is kept, so these history methods return 0 or do nothing.
    return 0;
  }

  public int getInstrumentHistoryByPos(int pos) {
    return 0;
  }

  public int getInstrumentParameter(int histIndx, int param) {
    return 0;
  }

  public void setInstrumentParameter(int histIndx, ParameterName param, int value) {
  }

  /**
   * Downloads user or configuration settings. It asks the unit for permission and waits up to 10
   * s, fetches the archive over HTTP, takes its filename from the content disposition header,
   * wraps name and bytes in a settings object, and tells the unit the download is done. Any failed
   * step returns null.
   */
  private synchronized DentalUnitSettings getSettings(boolean forUser) {
    //Check if the unit allows read:
    Msg msg = MsgFactory.getMessage(REQUEST_SETTINGS_TRANSFER);
    // Cleared before sending so only a reply to this request can set it.
    continueWithSettingsTransfer = false;
    m_conn.sendMessage(msg);
    
    //Wait for the unit to answer this:
    try {
      // wait releases the monitor so the handler thread can parse the reply; any notifyAll on this
      // object ends the wait early, and the flag decides the outcome.
      wait(10000);
    } catch(InterruptedException e) {
      logger.debug("The get settings thread didn't have to wait for too long.");
    }
    
    // A timeout and a refusal look the same here; both return null.
    if(!continueWithSettingsTransfer) {
      //The unit didn't allow this:
      logger.debug("Unit didn't respond to settings transfer request or transfer is not possible.");
      return null;
    }
    continueWithSettingsTransfer = false;
    
    // Each transfer gets its own client, configured by getHttpClient.
    DefaultHttpClient client = getHttpClient();
    HttpResponse response = null;
    
    //Download the correct settings file:
    if(forUser) {
      // The address is the http base with host and port, plus the user or configuration download
      // path.
      response = downloadSettingsFile(getSettingsAddressBase() + USER_SETTINGS_DOWNLOAD_ADDRESS, client);
    } else {
      response = downloadSettingsFile(getSettingsAddressBase() + CONFIG_SETTINGS_DOWNLOAD_ADDRESS, client);
    }
    
    if(response == null) {
      return null;
    }
    
    //Find out the filename from the response:
    Header contentDispositionResponseHeader = response.getFirstHeader(CONTENT_DISPOSITION);
    String filename = null;
    
    if(contentDispositionResponseHeader != null) {
      String headerValue = contentDispositionResponseHeader.getValue();
      
      // The value is split at its first '=', and the first and last characters of the rest are
      // dropped; for example filename="users.tar" gives users.tar. The header must quote the name
      // for this to yield it intact.
      String[] headerValueParts = headerValue.split("=", 2);
      
      if(headerValueParts.length > 1) {
        filename = headerValueParts[1];
        //The first and last characters are quotes in this case (taken away):
        filename = filename.substring(1, filename.length() - 1);
      }
    }
    
    if(filename == null || filename.equals("")) {
      return null;
    }

    //Form a byte array of the http response:
    ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
    // The whole response body is buffered in memory before the settings object is built.
    BufferedOutputStream bos = new BufferedOutputStream(fileBytes);
    
    try {
      logger.debug(response);
      logger.debug(response.getEntity());
      // Writing the entity consumes the response content; it is read only once.
      response.getEntity().writeTo(bos);
      bos.flush();
    } catch(IOException e) {
      logger.debug("Couldn't write to byte array.", e);
      return null;
    }
    byte[] data = null;
    
    //Then a byte array of the filename:
    try {
      // The filename travels to the settings objects as bytes in this charset.
      data = filename.getBytes(USED_CHARSET);
    } catch(UnsupportedEncodingException e){
      logger.debug(e.toString(), e);
      return null;
    }
    
    //From the two form a settings object:
    DentalUnitSettings settings = null;
    
    // Both settings classes receive the name bytes, the current firmware version and the archive
    // bytes, in that order.
    if(forUser) {
      settings = new SovereignUserSettings(data, getFirmwareVersion(), fileBytes.toByteArray());
    } else {
      settings = new SovereignConfigurationSettings(data, getFirmwareVersion(), fileBytes.toByteArray());
    }
    
    //Cleanup:
    try{
      // Closing happens after toByteArray has produced the data for the settings object.
      bos.close();
      fileBytes.close();
    } catch(IOException e) {
      logger.debug(e.toString() + ": " + "Couldn't close output streams.", e);
    }
    // Releases the client's connections once the body has been read.
    client.getConnectionManager().shutdown();
    
    //Send message to the unit:
    msg = MsgFactory.getSettingsDownloadReadyEvent();
    // Tells the unit the download is done, after the settings object has been built.
    m_conn.sendMessage(msg);
    
    return settings;
  }
  
  public DentalUnitSettings getUserSettings() {
    // Convenience entry points choosing the user or configuration archive.
    return getSettings(true);
  }

  public void setUserSettings(DentalUnitSettings settings) throws GARREREXException {
    // With no configuration settings, the user upload asks the unit to unlock afterwards.
    setSettings(settings, null);
  }

  public DentalUnitSettings getConfigurationSettings() {
    // Same download path as getUserSettings, with the configuration address.
    return getSettings(false);
  }

  public void setConfigurationSettings(DentalUnitSettings settings) throws GARREREXException {
    // With no user settings, only the configuration upload runs, and it asks the unit to unlock.
    setSettings(null, settings);
  }

  /**
   * Uploads user settings, configuration settings or both. Permission is requested first, with a 3
   * s wait, before the arguments are checked, so the request message is sent even when both
   * arguments are null. Each settings object must be the matching Sovereign class and carry this
   * unit's type.
   */
  public synchronized void setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings) throws GARREREXException {
    logger.debug("Sovereign.setSettings");
    
    //Check if the unit allows write:
    Msg msg = MsgFactory.getMessage(REQUEST_SETTINGS_TRANSFER);
    // Cleared before sending so that a stale approval cannot let this upload through.
    continueWithSettingsTransfer = false;
    m_conn.sendMessage(msg);
    
    //Wait for the unit to answer this:
    try {
      // Shorter wait than the 10 s used for downloads; the same reply parser and notifyAll end it.
      wait(3000);
    } catch(InterruptedException e) {
      logger.debug("The set settings thread didn't have to wait for too long.");
    }
    
    if(!continueWithSettingsTransfer) {
      //The unit didn't allow this:
      logger.debug("Unit didn't respond to settings transfer request or transfer is not possible.");
      throw new GARREREXException("Unit didn't respond to settings transfer request or transfer is not possible.");
    } 
    
    continueWithSettingsTransfer = false;
    //At least one of the settings must not be null:
    if(userSettings == null && configurationSettings == null) {
      // Checked only after permission was granted.
      throw new GARREREXException("No settings to upload");
    }
    
    if(userSettings != null) {
      //Check format: 
      if(!(userSettings instanceof SovereignUserSettings)) {
        // Wrong classes are rejected with the more specific exception subtypes, before any file is
        // sent.
        throw new WrongSettingFormatException("Invalid setting-format");
      }
        
      //Check unit type:
      int unitType = userSettings.getUnitType();
      // Settings made for another unit type are refused; getUnitType returns 3.
      if(this.getUnitType() != unitType) {
        throw new WrongUnitTypeException("Unit type mismatch, cannot send settings.");
      }
    }
    
    // Decides whether the user upload asks the unit to unlock: only when no configuration upload
    // follows.
    boolean configurationSettingsExist = false;
    
    if(configurationSettings != null) {
      configurationSettingsExist = true;
      
      //Check format:
      if(!(configurationSettings instanceof SovereignConfigurationSettings)) {
        throw new WrongSettingFormatException("Invalid setting-format");
      }
      
      //Check unit type:
      int unitType = configurationSettings.getUnitType();
      if(this.getUnitType() != unitType) {
        throw new WrongUnitTypeException("Unit type mismatch, cannot send settings.");
      }
    }
    
    // Starts true so that a configuration-only call reaches its upload below.
    boolean succesful = true;
    
    //The user settings are first:
    StringBuilder address = getSettingsAddressBase();
    byte[] file = null;
    
    // User settings are sent first. If the configuration settings exist but have no file, the user
    // upload is skipped too, so no partial transfer starts.
    if(userSettings != null) {
      address.append(USER_SETTINGS_UPLOAD_ADDRESS);
      
      file = userSettings.getSettingsFile();
      
      // Example: both present gives a user upload with unlock false, then a configuration upload
      // with unlock true; user-only gives one upload with unlock true.
      if(file == null || (configurationSettings != null && configurationSettings.getSettingsFile() == null)) {
        succesful = false;
      } else {
        //The unit unlocks after the user settings only if no configuration settings follow:
        succesful = uploadSettingsFile(file, address.toString(), true, !configurationSettingsExist);
      }
    }
    
    //Then the configuration file:
    address = getSettingsAddressBase();
    
    // A fresh builder is used because the previous one already has the user path appended. The
    // configuration file is sent only when the user step succeeded or did not run, and it always
    // asks the unit to unlock.
    if(configurationSettings != null && succesful) {
      address.append(CONFIG_SETTINGS_UPLOAD_ADDRESS);
      
      file = configurationSettings.getSettingsFile();
      
      if(file == null) {
        succesful = false;
      } else {
        //Config settings unlocks the unit:
        succesful = uploadSettingsFile(file, address.toString(), false, true);
      }
    }
    
    // The result event is only queued; the handler loop posts it. On failure the caller also gets
    // an exception.
    if(succesful) {
      addDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS, 0, false));
    } else {
      addDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED, 0, false));
      throw new GARREREXException("Uploading settings was unsuccesful or there were no files to upload.");
    }
    
  }
  //These functions are not supported by Sovereign.
  public DentalUnitSettings getCalibrationSettings() {
    // Calibration settings are not available: the getter returns null and the setter throws.
    return null;
  }

  public void setCalibrationSettings(DentalUnitSettings settings) {
    throw new UnsupportedOperationException();
  }
  
  
  /**
   * *** Internal advanced communication methods ***
   */
  
  /**
   * Gets the default http client for advanced communication with the unit.
   * 
   * @return the HTTP client used for advanced communication
   */
  private static DefaultHttpClient getHttpClient(){
    // Builds a new client on every call. The basic-auth credentials apply to any scope, both
    // socket and connection-manager timeouts are 30 s, and the retry handler allows up to 30
    // retries, including requests already sent. Callers shut the connection manager down when
    // done.
    Credentials creds = new UsernamePasswordCredentials(HTTP_SERVER_USERNAME, HTTP_SERVER_PASSWORD);
    DefaultHttpClient httpClient = new DefaultHttpClient();
    httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
    //Set the reasonable parameters:
    httpClient.getParams().setParameter("http.socket.timeout", new Integer(30000));
    // The long value matches the type this client expects for the connection-manager timeout.
    httpClient.getParams().setParameter("http.connection-manager.timeout", new Long(30000));
    // The true argument allows retrying requests that were already sent, which also covers the
    // posts.
    httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(30, true));
    return httpClient;
  }
  
  private static StringBuilder getSettingsAddressBase(String unitAddress) {
    StringBuilder address = new StringBuilder("http://");
    
    address.append(unitAddress);
    address.append(":").append(System.getProperty(HTTP_SERVER_PORT_PROPERTY, "80"));
   
    return address;
  }
  
  /**
   * Instance form that builds the same base from this unit's address without the port; every call
   * returns a new builder.
   */
  private StringBuilder getSettingsAddressBase() {
    StringBuilder address = new StringBuilder("http://");
    
    address.append(this.getUnitAddress(false));
    address.append(":").append(System.getProperty(HTTP_SERVER_PORT_PROPERTY, "80"));
   
    return address;
  }
  
  
  /**
   * Downloads the settings file.
   * 
   * @param address Which settings file to download
   * @param client The HTTP client
   * @return The HTTP response to getting the file
   */
  private HttpResponse downloadSettingsFile(String address, DefaultHttpClient client){
    // Returns the response with its body still unread, or null when execution throws. If building
    // the auth header fails, the request is still sent without it.
    HttpGet httpGet = new HttpGet(address);
    
    try{
      // Credentials are attached preemptively instead of waiting for a challenge from the server.
      httpGet.addHeader(new BasicScheme().authenticate(client.getCredentialsProvider().getCredentials(AuthScope.ANY), httpGet));
    } catch(AuthenticationException e){
      logger.debug("HTTP server authentication failed.", e);
    }
    
    HttpResponse response = null;
    
    try {
      // Transport failures are logged and give null; callers check for null before reading
      // headers.
      response = client.execute(httpGet);
    } catch (ClientProtocolException e) {
      logger.debug(e.toString(), e);
    } catch (IOException e) {
      logger.debug(e.toString(), e);
    }
    
    return response;
  }
  
  /**
   * Posts one settings archive as a multipart form and, on a 200 status, sends the upload-ready
   * message with the user flag, the archive filename and the unlock flag. Unlike the download, an
   * auth header failure aborts the upload.
   */
  private synchronized boolean uploadSettingsFile(byte[] fileToUpload, String address, boolean forUser, boolean unitShouldUnlock){
    if(fileToUpload == null){
      return false;
    }
    
    // A new client per upload, shut down in the finally block whatever the outcome.
    DefaultHttpClient client = getHttpClient();
    HttpPost httpPost = new HttpPost(address);
    
    try{
      httpPost.addHeader(new BasicScheme().authenticate(client.getCredentialsProvider().getCredentials(AuthScope.ANY), httpPost));
    } catch(AuthenticationException e){
      logger.debug("HTTP server authentication failed.", e);
      return false;
    }
    
    //The form has "userfile" as the form field name:
    ByteArrayBody body = null;
    
    //Different filenames for different types:
    if(forUser) {
      // The part filename depends on the archive kind and is what the ready message reports.
      body = new ByteArrayBody(fileToUpload, USER_SETTINGS_FILENAME);
    } else {
      body = new ByteArrayBody(fileToUpload, CONFIG_SETTINGS_FILENAME);
    }
    
    // Browser-compatible mode is used for the multipart form.
    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    reqEntity.addPart(FORM_FILE_FIELD_NAME, body);
    httpPost.setEntity(reqEntity);
    HttpResponse response = null;
    
    try {
      response = client.execute(httpPost);
    } catch (ClientProtocolException e) {
      logger.debug(e.toString(), e);
      return false;
    } catch (IOException e) {
      logger.debug(e.toString(), e);
      return false;
    } finally{
      // Runs before the status check; the status line has already been received in the response
      // object.
      client.getConnectionManager().shutdown();
    }
    
    // Only a 200 status leads to the ready message; any other status returns false without telling
    // the unit.
    if(response != null && response.getStatusLine().getStatusCode() == HTTP_RESPONSE_STATUS_CODE_OK){
      //Send message to the unit:
      Msg msg = MsgFactory.getSettingsUploadReadyEvent(forUser, body.getFilename(), unitShouldUnlock);
      // The unlock flag chosen by setSettings travels in this message.
      m_conn.sendMessage(msg);
      
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Asks the unit to accept firmware, waits up to 3 s for the reply, then posts the file to the
   * configuration upload path. A missing or refused reply throws, while an HTTP problem returns
   * false. On success the unit is told the file name, and installation progress follows as unit
   * events.
   */
  private synchronized boolean uploadFirmwareFile(File fileToUpload) throws GARREREXException {
    Msg msg = MsgFactory.getMessage(REQUEST_FIRMWARE_UPLOAD);
    continueWithFirmwareUpload = false;
    // Cleared before sending so only the reply to this request can approve the upload.
    m_conn.sendMessage(msg);
    
    //Wait for the unit to answer this:
    try {
      // Releases the monitor so the handler thread can parse the reply; the reply parser calls
      // notifyAll.
      wait(3000);
    } catch(InterruptedException e) {
      logger.debug("The upload firmware request was answered.");
    }
    
    // Refusal and timeout both raise an exception, which the upload thread reports as a failed
    // upload.
    if(!continueWithFirmwareUpload) {
      //The unit didn't allow this:
      logger.debug("Unit didn't respond to firmware upload request or upload is not possible.");
      throw new GARREREXException("Unit didn't respond to firmware upload request or upload is not possible.");
    }
    
    continueWithFirmwareUpload = false;
    
    // A null file is only detected after permission was granted.
    if(fileToUpload == null){
      return false;
    }
    
    DefaultHttpClient client = getHttpClient();
    // Address built from the connection's host without the port, then the port from the property
    // or 80.
    StringBuilder address = getSettingsAddressBase(m_conn.getUnitAddress(false));
    
    // Firmware goes to the same upload path as configuration archives; the ready message
    // afterwards tells the unit which kind it was.
    address.append(CONFIG_SETTINGS_UPLOAD_ADDRESS);
    HttpPost httpPost = new HttpPost(address.toString());
    
    try {
      httpPost.addHeader(new BasicScheme().authenticate(client.getCredentialsProvider().getCredentials(AuthScope.ANY), httpPost));
    } catch(AuthenticationException e) {
      logger.debug("HTTP server authentication failed.", e);
      return false;
    }
    
    // FileBody streams the file from disk and uses its name as the part filename.
    FileBody body = new FileBody(fileToUpload);
    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    
    reqEntity.addPart(FORM_FILE_FIELD_NAME, body);
    httpPost.setEntity(reqEntity);
    HttpResponse response = null;
    
    try {
      response = client.execute(httpPost);
    } catch (ClientProtocolException e) {
      logger.debug(e.toString(), e);
      return false;
    } catch (IOException e) {
      logger.debug(e.toString(), e);
      return false;
    } finally{
      client.getConnectionManager().shutdown();
    }
    
    // Only a 200 status counts; then the file name is passed to the unit in the ready message.
    if(response != null && response.getStatusLine().getStatusCode() == HTTP_RESPONSE_STATUS_CODE_OK){
      //Send message to the unit:
      msg = MsgFactory.getFirmwareUploadReadyEvent(body.getFilename());
      // Sent only after a 200 response.
      m_conn.sendMessage(msg);
      
      return true;
    } else {
      return false;
    }
  }
  
  public String getUnitName(){
    // Fallback until the unit-name configuration message has arrived.
    String name = "Unknown Sovereign";
    if( m_unitName != null )
      name = m_unitName;
    return name;
  }
  
  
  public String getUnitAddress(boolean includePort) {
    // Delegates to the connection, so it requires initialize to have run.
    return m_conn.getUnitAddress(includePort);
  }

  public String getUnitAddress() {
    // The no-argument form includes the port.
    return getUnitAddress(true);
  }
  
  public String getInstrumentName(int code) {
    // Names come from the shared instrument definitions by code, not from this unit.
    return InstrumentDefinitions.getName(code);
  }

  public UnitDebugMessage getDebugMessage() {
    return null;
  }
  
  public UIFactory getUIFactory() {
    // No UI factory below protocol 1.0, or before the unit has reported a version; otherwise a new
    // one on each call.
    if(!isProtocolAtLeastVersion("1.0")) {
      return null;
    }
    return new SovereignUI(this, null);
  }

  public InstrumentConsole[] getInstrConsoles() {
    // A new array on every call, ordered dentist console first, then nurse.
    InstrumentConsole[] consoles = null;
    if(m_hasNurseConsole) {
      consoles = new InstrumentConsole[2];
      consoles[0] = m_instrConsole;
      consoles[1] = m_instrConsoleNurse;
    } else {
      consoles = new InstrumentConsole[1];
      consoles[0] = m_instrConsole;
    }
    return consoles;
  }

  public InstrumentConsole getMainInstrConsole() {
    // The dentist console, created with 1 in initVariables.
    return m_instrConsole;
  }
  
  /**
   * Body of the handler thread started by initialize. It runs the handshake, then loops reading
   * messages, creating events and checking the heartbeat until the connection closes or stops
   * answering, and finally closes the connection and reports the loss.
   */
  private class MsgHandler implements Runnable {

    public void run() {
      // The result is published to the polling loop in initialize.
      m_connectionEstablished = establishConnection(CONN_ESTABLISHED_TIMEOUT);
      if( ! m_connectionEstablished) {
        logger.warn("MsgHandler: connection establishment failed! aborting.");
        try {
          closeConnection();
        } catch (IOException ex) {
          logger.warn("closeConnection problem: ", ex);
        }
        connectionLost();
        return;
      }

      // main loop reading events
      logger.trace("starting eventdispatchThread");
      // The heartbeat timer restarts after the handshake so its duration does not count.
      m_lastHeartBeatTimestamp = System.currentTimeMillis();
      boolean connectionLost = false;

      // Each pass drains a batch, parses it, compares and queues events, copies current into old,
      // posts, and checks the heartbeat; comparing must come before copying, or no change would
      // ever be seen.
      while (!connectionLost) {
        connectionLost = false;
        // getMessages returns the batch collected so far; an empty batch still runs the comparison
        // and heartbeat steps.
        LinkedList<Msg> events = m_conn.getMessages();
        if (events.size() > 0) {
          for( Msg event : events ) {
          	// binary messages are ignored
          	if( event.isString() ) {
          		String strEvent = event.getStringData();
          		// A close marker ends the loop after this pass, yet the rest of the batch is still
          		// handled and its events still posted.
          		if(strEvent.equals(MSG_CONNECTION_CLOSED)) {
          		  logger.trace("msg connection lost");
          			connectionLost = true;
          			continue;
          		}
          		handleStringMsg(strEvent);
          	}
          }
        }
        //
        // Now changes are collected -> compare & create events & post then
        //
        checkChangesAndCreateEvents();
        // copy all values to old state
        m_chairOld.copyValues(m_chair);
        // Copy current into old right after comparing, so the next pass reports only newer
        // changes; the error state tracks new codes itself and needs no copy.
        m_instrConsoleOld.copyValues(m_instrConsole);
        m_instrConsoleNurseOld.copyValues(m_instrConsoleNurse);
        m_generalOld.copyValues(m_general);
        // events
        postDentalUnitEvents();

        // heart beat handling
        long curMs = System.currentTimeMillis();
        // isAlive is queried only when more than 5 s have passed since the last check; a false
        // result ends the loop after this pass.
        if (( curMs - m_lastHeartBeatTimestamp) > HEARTBEAT_CHECK_INTERVAL ) {
          boolean alive = m_conn.isAlive();
          if( ! alive ) {
            logger.warn("Heartbeat is lost!");
            connectionLost = true;
          }
          // The timer restarts after each check, whatever its result.
          m_lastHeartBeatTimestamp = curMs;
        }

      }
      // exit main loop = connection lost
      logger.warn("Connection lost, exiting");
      try {
        // Closing first, then connectionLost posts CONNECTION_LOST to listeners before dropping
        // them.
        closeConnection();
      } catch (IOException ex) {
        logger.warn("closeConnection failed, already closed? : ", ex);
      }
      connectionLost();
    }
  }
  
  
  /**
   * Mutable chair readings written by parseChairMsg and compared field by field with the old
   * snapshot. A new field has to be added to copyValues and to the comparison to produce events.
   */
  class ChairState {
    public static final int MAX_LEGREST_ANGLE  = -950; // angles for legrest
    public static final int MIN_LEGREST_ANGLE  = 60;

    /**
     * Backrest bounds applied by calcLegrestAngle: MAX is the numeric lower bound (-60) and MIN
     * the upper (800); the legrest pair follows the same naming, -950 and 60.
     */
    public static final int MAX_BACKREST_ANGLE = -60;  // angles for backrest
    public static final int MIN_BACKREST_ANGLE = 800;
    
    public int backrestAngle = 0;
    public int backrestLength = 0;
    /**
     * Headrest length starts at 100 in both snapshots, so the first pass sees no headrest change
     * unless a message differs.
     */
    public int headrestLength = 100;
    public int headrestLengthOffset = 0;
    public int headrestAngleA = 0;
    public int headrestAngleB = 0;
    public int chairSwivel = 0;
    public int chairLift = 0;
    public int baseSwivel = 0;
    public int bowlAngle = 0;  
    public int legrestAngle = 0;
    
    
    public ChairState() {
    }
    /**
     * Copies every field so that the next comparison starts from identical values.
     */
    public void copyValues(ChairState state) {
      backrestAngle = state.backrestAngle;
      backrestLength = state.backrestLength;
      headrestLength = state.headrestLength;
      headrestLengthOffset = state.headrestLengthOffset;
      headrestAngleA = state.headrestAngleA;
      headrestAngleB = state.headrestAngleB;
      chairSwivel = state.chairSwivel;
      chairLift = state.chairLift;
      baseSwivel = state.baseSwivel;
      bowlAngle = state.bowlAngle;
      legrestAngle = state.legrestAngle;
    }
  }
  
  /**
   * Filled by one of two parsers: string pairs set strValue and leave nValue 0; integer pairs set
   * nValue and leave strValue null.
   */
  static class KeyValuePair {
    public String key;
    public String strValue;
    public int nValue;
  }
  
  /**
   * Tracks asserted error codes plus the codes asserted and negated since they were last read;
   * checkChangesAndCreateEvents reads them once per loop pass.
   */
  class ErrorState {
    private LinkedList<Integer> m_allCurAsserted = new LinkedList<Integer>();
    
    private LinkedList<Integer> m_assertedNew = new LinkedList<Integer>();
    private LinkedList<Integer> m_negatedNew = new LinkedList<Integer>();
    
    public ErrorState() {
    }
    
    /**
     * Assert error code
     * @param code
     */
    public void assertErr( Integer code ) {
      // A code already asserted is not recorded again, so asserting 3017 twice yields one new
      // entry; after a negation the same code counts as new again.
      if( code != null ) {
        if( ! m_allCurAsserted.contains(code) ) {
          m_assertedNew.add(code);
          m_allCurAsserted.add(code);
        }
      }
    }
    
    // negate (deassert) code
    public void negateErr( Integer code ) {
      // Every negation is recorded as new, even for a code that was never asserted, and all its
      // copies are removed from the asserted list.
      if( code != null ) {
        m_negatedNew.add(code);
        // remove from current asserted 
        ListIterator<Integer> itr = m_allCurAsserted.listIterator();
        // Removes through the iterator so that matches can be deleted while walking the list.
        while( itr.hasNext() ) {
          Integer curError = itr.next();
          if( code.equals(curError) ) {
            itr.remove();
          }
        }
        
      }
    }
    
    /**
     * Returns a copy and clears the new list, so each new code is reported once.
     */
    public LinkedList<Integer> getNewAsserted() {
      LinkedList<Integer> list = new LinkedList<Integer>(m_assertedNew);
      m_assertedNew.clear();
      return list;
    }
    
    public LinkedList<Integer> getNewNegated() {
      LinkedList<Integer> list = new LinkedList<Integer>(m_negatedNew);
      m_negatedNew.clear();
      return list;
    }
    
    /**
     * Returns a copy without clearing anything; used for full passes.
     */
    public LinkedList<Integer> getAllAsserted() {
      return new LinkedList<Integer>(m_allCurAsserted);
    }
  }
  
  /**
   * General unit readings outside the chair; the operating light is written by parseLightMsg and
   * compared with the old copy.
   */
  class GeneralState {
    public int operatingLight; // Operating Light intensity
    
    public GeneralState() {
    }
    
    public void copyValues(GeneralState state) {
      operatingLight = state.operatingLight;
    }
  }

  /**
   * Version strings from the configuration messages; both stay null until they arrive.
   */
  class Versions implements Serializable {
    public String mainboard;
    public String gui;
  }
  
  /**
   * Languages used in the Sovereign unit. Each language has an unique id.
   */
  private static enum Languages {
    /**
     * Names must match the unit's language text exactly, including case; ids run 0 to 6 in
     * declaration order.
     */
    ENGLISH("English", 0), FINNISH("Finnish", 1), FRENCH("French", 2), GERMAN("German", 3),
    ITALIAN("Italian", 4), SPANISH("Spanish", 5), UNKNOWN("Unknown", 6);
    
    private final String name;
    private final int id;
    /**
     * Name-to-id index for getLanguageIdByName; the static block can fill it from values() because
     * enum constants are created before the other static initializers run.
     */
    private static Map<String, Integer> languageIdsByName = new HashMap<String, Integer>();
    
    static {
      // Built once per class load; names are unique, so no entry overwrites another.
      for(Languages language : Languages.values()){
        languageIdsByName.put(language.getName(), language.getId());
      }
    }
    
    private Languages(String languageName, int languageId) {
      this.name = languageName;
      this.id = languageId;
    }
    
    private String getName() {
      return name;
    }
    
    private int getId() {
      return id;
    }
    
    private static Integer getLanguageIdByName(String name) {
      // Returns null for names not in the index.
      return languageIdsByName.get(name);
    }
  }
}
