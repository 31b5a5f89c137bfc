/*
 * Holds the string vocabulary of a text message protocol as compile-time constants. Message type
 * names are built by concatenation: a category prefix such as "event.", "req.", "rep." or "cmd."
 * is followed by dotted topic segments, so related names share leading text. Alongside the type
 * names sit parameter keys and the literal values they may carry, plus two enums that pair
 * maintenance states and task types with their wire strings. The class keeps no state and its
 * constructor is private, so it serves only as a namespace.
 */
package fenririo;

/** Message constants grouped in a single class for public access */
public class SovereignMsg {

    public static final String PREFIX_BINARY_MSG = "BIN";
    /**
     * The type, parameter and key/value separators are three different characters (':', ' ', '='),
     * so each level of a message can be split without mistaking one separator for another.
     */
    public static final String SEPARATOR_TYPE = ":";
    public static final String SEPARATOR_PARAMS = " ";
    public static final String SEPARATOR_PARAM_VALUE = "=";
    /**
     * Each category prefix ends with '.', so appending a topic yields a dotted name, e.g.
     * EVENT_PREFIX + "heartbeat" gives "event.heartbeat".
     */
    public static final String EVENT_PREFIX = "event.";
    public static final String REQ_PREFIX = "req.";
    public static final String REPLY_PREFIX = "rep.";
    public static final String CMD_PREFIX = "cmd.";

    /**
     * Expands to "event.internal.conn.closed"; because it keeps the event prefix, any test on
     * EVENT_PREFIX also matches it.
     */
    public static final String MSG_CONNECTION_CLOSED = EVENT_PREFIX + "internal.conn.closed";
    /**
     * Unlike most type names here, this one has no category prefix: it is just "conn.establish".
     */
    public static final String MSG_CONNECTION_STRING = "conn.establish";

    /**
     * Parameter keys rather than message types, so they carry no prefix.
     */
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_HOST = "host";
    public static final String PARAM_PORT = "port";

    public static final String EVENT_HEARTBEAT = EVENT_PREFIX + "heartbeat";

    /**
     * The config names are replies: CONFIG_UNIT is "rep.config.unit" and CONFIG_UNIT_NAME is
     * "rep.config.unit.name", so a prefix test against CONFIG_UNIT also matches the name reply;
     * CONFIG_END is "rep.config.eof".
     */
    public static final String CONFIG_PREFIX = REPLY_PREFIX + "config.";
    public static final String CONFIG_UNIT = CONFIG_PREFIX + "unit";
    public static final String CONFIG_UNIT_NAME = CONFIG_UNIT + ".name";
    public static final String CONFIG_END     = CONFIG_PREFIX + "eof";
    /**
     * The key "info" is the same string as PARAM_INSTR_STATUS_WHAT and PARAM_ERROR_INFO.
     */
    public static final String CONFIG_PARAM_WHAT = "info";
    public static final String CONFIG_PARAM_VERSION = "version";
    public static final String CONFIG_PARAM_LANGUAGE = "language";
    public static final String CONFIG_PARAM_TYPE = "type";
    public static final String CONFIG_PARAM_SLOTS = "slots";
    public static final String CONFIG_PARAM_MIN = "min";
    public static final String CONFIG_PARAM_MAX = "max";
    public static final String CONFIG_PARAM_OPTION = "option";
    public static final String CONFIG_PARAM_PRESENT = "present";
    public static final String CONFIG_VALUE_PROTOCOL = "protocol";
    public static final String CONFIG_VALUE_MAINBOARD = "mainboard";
    public static final String CONFIG_VALUE_GUI = "gui";
    public static final String CONFIG_VALUE_CHAIR = "chair";
    public static final String CONFIG_VALUE_CONSOLE = "console";
    public static final String CONFIG_VALUE_CONSOLE_DENTIST = "dentist";
    public static final String CONFIG_VALUE_CONSOLE_ASSISTANT = "assistant";
    public static final String CONFIG_VALUE_OPTION_MOTORIZED_HEADREST = "herco";

    /**
     * Wildcard and boolean values are plain text compared as strings, not Java booleans.
     */
    public static final String VALUE_WILDCARD = "*";
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    /**
     * Both prefixes nest under the event prefix, giving "event.fault." and "event.status.".
     */
    public static final String EVENT_ERROR_PREFIX = EVENT_PREFIX + "fault.";
    public static final String EVENT_STATUS_PREFIX = EVENT_PREFIX + "status.";

    /**
     * All four status names share EVENT_STATUS_PREFIX, e.g. EVENT_INSTR_STATUS is
     * "event.status.instr".
     */
    public static final String EVENT_INSTR_STATUS = EVENT_STATUS_PREFIX + "instr";
    public static final String EVENT_CHAIR_STATUS = EVENT_STATUS_PREFIX + "chair";
    public static final String EVENT_LIGHT_STATUS = EVENT_STATUS_PREFIX + "light";
    public static final String EVENT_MAINT_STATUS = EVENT_STATUS_PREFIX + "maint";

    public static final String REQUEST_INSTR_SETTINGS = REQ_PREFIX + "setting.instr";
    public static final String REQUEST_SETTINGS_TRANSFER= REQ_PREFIX + "setting.transfer";

    /**
     * The outcome is appended as the last segment: "rep.setting.transfer.ok" or
     * "rep.setting.transfer.nok". Since "nok" ends with "ok", a check using endsWith(OK) alone
     * would also accept the failure reply.
     */
    public static final String REPLY_SETTINGS_TRANSFER_PREFIX = REPLY_PREFIX + "setting.transfer.";
    public static final String OK = "ok";
    public static final String NOK = "nok";
    public static final String REPLY_SETTINGS_TRANSFER_OK = REPLY_SETTINGS_TRANSFER_PREFIX +
            OK;
    public static final String REPLY_SETTINGS_TRANSFER_NOK = REPLY_SETTINGS_TRANSFER_PREFIX +
            NOK;

    /**
     * Private building blocks used only to compose the public names below, e.g.
     * EVENT_SETTINGS_UPLOADED becomes "event.status.setting.uploaded".
     */
    private static final String SETTING = "setting.";
    private static final String FIRMWARE = "firmware.";
    private static final String UPLOADED = "uploaded";
    private static final String DOWNLOADED = "downloaded";
    public static final String EVENT_SETTINGS_UPLOADED = EVENT_STATUS_PREFIX + SETTING +
            UPLOADED;
    public static final String EVENT_SETTINGS_DOWNLOADED = EVENT_STATUS_PREFIX + SETTING +
            DOWNLOADED;
    public static final String SETTINGS_REBOOT = "reboot";
    public static final String SETTINGS_UNLOCK = "unlock";
    public static final String SETTINGS_TYPE_USER = "user";
    public static final String SETTINGS_TYPE_CONFIG = "config";
    public static final String SETTINGS_FILENAME = "filename";

    /**
     * Gives "req.firmware.upload", answered by "rep.firmware.upload.ok" or
     * "rep.firmware.upload.nok", with completion reported as "event.status.firmware.uploaded".
     */
    public static final String REQUEST_FIRMWARE_UPLOAD= REQ_PREFIX + FIRMWARE + "upload";
    public static final String EVENT_FIRMWARE_UPLOADED = EVENT_STATUS_PREFIX + FIRMWARE + UPLOADED;
    public static final String REPLY_FIRMWARE_UPLOAD_PREFIX = REPLY_PREFIX + FIRMWARE + "upload.";
    public static final String REPLY_FIRMWARE_UPLOAD_OK = REPLY_FIRMWARE_UPLOAD_PREFIX + OK;
    public static final String REPLY_FIRMWARE_UPLOAD_NOK = REPLY_FIRMWARE_UPLOAD_PREFIX + NOK;
    public static final String FIRMWARE_UPLOAD_PROGRESS = "progress";

    /**
     * The reply "rep.setting.instr" mirrors the request "req.setting.instr", but its end marker
     * "rep.setting.eof" does not begin with the reply name.
     */
    public static final String REPLY_INSTR_SETTINGS = REPLY_PREFIX + "setting.instr";
    public static final String REPLY_INSTR_SETTINGS_END= REPLY_PREFIX + "setting.eof";

    /**
     * Request and reply differ only in category prefix ("req.status.chair" vs "rep.status.chair");
     * the end marker is "rep.status.eof".
     */
    public static final String REQUEST_CHAIR_STATUS = REQ_PREFIX + "status.chair";
    public static final String REPLY_CHAIR_STATUS = REPLY_PREFIX + "status.chair";
    public static final String REPLY_CHAIR_STATUS_END = REPLY_PREFIX + "status.eof";


    public static final String PARAM_LIGHT_STATUS_INTENSITY = "intensity";

    /**
     * Alias of PARAM_SOURCE, so chair status uses the same "source" key.
     */
    public static final String PARAM_CHAIR_STATUS_SOURCE = PARAM_SOURCE;
    /**
     * Same "val" key as PARAM_INSTR_STATUS_N_VALUE.
     */
    public static final String PARAM_CHAIR_STATUS_VALUE = "val";

    /**
     * Chair source values are single lowercase words with no separators.
     */
    public static final String CHAIR_SOURCE_BACK_ANGLE =     "backrestangle";
    public static final String CHAIR_SOURCE_BACK_LENGTH =    "backrestlength";
    public static final String CHAIR_SOURCE_BOWL_ANGLE =     "bowlangle";
    public static final String CHAIR_SOURCE_HEADREST_LENGTH = "headrestlength";
    public static final String CHAIR_SOURCE_HEADREST_ANGLE_A = "headrestanglea";
    public static final String CHAIR_SOURCE_HEADREST_ANGLE_B = "headrestangleb";
    public static final String CHAIR_SOURCE_SWIVEL_CHAIR =   "chairswivel";
    public static final String CHAIR_SOURCE_SWIVEL_BASE =    "baseswivel";
    public static final String CHAIR_SOURCE_LIFT =           "chairlift";

    /**
     * The key "info" here is the same string as CONFIG_PARAM_WHAT.
     */
    public static final String PARAM_INSTR_STATUS_WHAT= "info";
    public static final String PARAM_INSTR_STATUS_SLOT = "slot";
    public static final String PARAM_INSTR_STATUS_POWER = "power";
    public static final String PARAM_INSTR_STATUS_ID = "id";
    public static final String PARAM_INSTR_STATUS_CMD = "cmd";
    public static final String PARAM_INSTR_STATUS_N_VALUE = "val"; // numerical values
    public static final String PARAM_INSTR_STATUS_STR_VALUE = "sval"; // string values
    public static final String PARAM_INSTR_STATUS_SETTING_ID = "sid";
    public static final String PARAM_INSTR_STATUS_SETTING_NAME = "sname";
    public static final String PARAM_INSTR_STATUS_UNITS = "units";

    /**
     * The constant name can differ from its wire string: PARAM_INSTR_INFO_FREEZE sends "pause".
     * PARAM_INSTR_INFO_STOP and PARAM_INSTR_SETTING_DM_STOP both equal "stop".
     */
    public static final String PARAM_INSTR_INFO_INSERT = "insert";
    public static final String PARAM_INSTR_INFO_REMOVE = "remove";
    public static final String PARAM_INSTR_INFO_START = "start";
    public static final String PARAM_INSTR_INFO_RUN = "run";
    public static final String PARAM_INSTR_INFO_STOP = "stop";
    public static final String PARAM_INSTR_INFO_OPEN = "open";
    public static final String PARAM_INSTR_INFO_CLOSE = "close";
    public static final String PARAM_INSTR_INFO_SETTING = "setting";
    public static final String PARAM_INSTR_INFO_FREEZE = "pause";
    public static final String PARAM_INSTR_INFO_SAVE = "save";

    /**
     * Multi-word setting values use underscores, e.g. "stop_reverse" and "outer_source".
     */
    public static final String PARAM_INSTR_SETTING_VAL_DISABLED = "disabled";
    public static final String PARAM_INSTR_SETTING_VAL_ENABLED = "enabled";
    public static final String PARAM_INSTR_SETTING_VAL_REVERSE = "reverse";
    public static final String PARAM_INSTR_SETTING_VAL_FORWARD = "forward";
    public static final String PARAM_INSTR_SETTING_UNIT_NCM = "Ncm";
    public static final String PARAM_INSTR_SETTING_UNIT_PERCENTAGE = "%";
    public static final String PARAM_INSTR_SETTING_DM_NORMAL = "normal";
    public static final String PARAM_INSTR_SETTING_DM_STOP = "stop";
    public static final String PARAM_INSTR_SETTING_DM_STOP_REVERSE = "stop_reverse";
    public static final String PARAM_INSTR_SETTING_DM_AUTO_FORWARD = "auto_forward";
    public static final String PARAM_INSTR_SETTING_DM_AUTO_REVERSE = "auto_reverse";
    public static final String PARAM_INSTR_SETTING_WT_REGULAR = "regular";
    public static final String PARAM_INSTR_SETTING_WT_OUTER = "outer_source";
    public static final String PARAM_INSTR_SETTING_WT_STERILE = "sterile";
    public static final String PARAM_INSTR_SETTING_SCALER_ENDODONTICS = "endodontics";
    public static final String PARAM_INSTR_SETTING_SCALER_SCALING = "scaling";
    public static final String PARAM_INSTR_SETTING_SCALER_RESTORATIVE = "restorative";
    public static final String PARAM_INSTR_SETTING_SCALER_PERIO = "periondontics";
    public static final String PARAM_INSTR_SETTING_SCALER_HIGH_POWER = "veryhighpower";

    /* Maintenance parameters*/
    public static final String MAINTENANCE_TASK_TYPE = "maintenanceTaskType";
    /**
     * These maintenance keys are camelCase, unlike the lowercase keys elsewhere.
     */
    public static final String MAINTENANCE_TASK_STATUS = "maintenanceTaskStatus";

    public static final String EVENT_ERROR_ON_SUFFIX = "on";
    public static final String EVENT_ERROR_OFF_SUFFIX = "off";
    public static final String PARAM_ERROR_CODE = "code";
    public static final String PARAM_ERROR_INFO = "info";

    /**
     * REQ_CONFIG_UNIT is "req.config.unit", the request form of CONFIG_UNIT "rep.config.unit".
     */
    public static final String REQ_CONFIG_PREFIX = REQ_PREFIX + "config.";
    public static final String REQ_CONFIG_UNIT = REQ_CONFIG_PREFIX + "unit";
    public static final String REQ_CONFIG_HW =  REQ_CONFIG_PREFIX + "hw";

    public static final String CMD_AUTOCONNECT_REPLY = CMD_PREFIX + "autoconnect";

    public static final String CMD_KEY_PRESSED = CMD_PREFIX + "key.pressed";
    public static final String CMD_KEY_RELEASED = CMD_PREFIX + "key.released";

    public static final String PARAM_KEY_CODE = "keycode";
    public static final String PARAM_KEY_TIME = "time";

    /*** Maintenance progress state enumeration */
    public enum MaintenanceStates {
        /**
         * Each constant stores its wire string, which getMessage returns and which differs from
         * name(): STARTED gives "started".
         */
        STARTED("started"), FAILED("failed"), FINISHED("finished");

        /**
         * Set only in the constructor, so each constant's message is fixed.
         */
        private String message;

        MaintenanceStates(String message){
            this.message = message;
        }
        public String getMessage(){
            return this.message;
        }
    }

    /*** Allowed Maintenance types enumeration */
    public enum MaintenanceTypes {
        /**
         * Wire strings are camelCase, e.g. SHORT_FLUSH gives "shortFlush".
         */
        SHORT_FLUSH("shortFlush"), LONG_FLUSH("longFlush"), SUCTION_CLEANING("suctionCleaning"), WATERLINE_CLEANING("waterlineCleaning");

        private String message;

        MaintenanceTypes(String message){
            this.message = message;
        }
        public String getMessage(){
            return this.message;
        }
    }


    /**
     * Written as literals rather than built from REQ_PREFIX and REPLY_PREFIX, yet they equal
     * "req.tftp" and "rep.tftp". With no trailing dot, the names below add their own, e.g.
     * "req.tftp.rrq".
     */
    public static final String PREFIX_TFTP_REQUEST = "req.tftp";
    public static final String PREFIX_TFTP_REPLY   = "rep.tftp";

    public static final String TFTP_READ_REQUEST = PREFIX_TFTP_REQUEST + ".rrq";
    public static final String TFTP_WRITE_REQUEST = PREFIX_TFTP_REQUEST + ".wrq";

    /**
     * Expands to "rep.tftp.ack".
     */
    public static final String TFTP_REPLY_ACK = PREFIX_TFTP_REPLY + ".ack";
    public static final String TFTP_REPLY_DATA = PREFIX_TFTP_REQUEST + ".data";
    public static final String TFTP_REPLY_ERROR = PREFIX_TFTP_REQUEST + ".err";

    /**
     * The TFTP error key "code" is the same string as PARAM_ERROR_CODE.
     */
    public static final String TFTP_PARAM_FILENAME = "file";
    public static final String TFTP_PARAM_BLOCK = "block";
    public static final String TFTP_PARAM_DATA = "data";
    public static final String TFTP_PARAM_ERR_CODE = "code";

    /**
     * The private constructor stops instantiation.
     */
    private SovereignMsg() {
    }
}
