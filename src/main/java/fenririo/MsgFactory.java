package fenririo;

import static fenririo.SovereignMsg.*;

/**
 * Builds the messages sent to a Sovereign unit. A message with parameters reads
 * "type: key=value key=value"; one without is the bare type.
 */
public class MsgFactory {

    private static final String HEX = "0123456789ABCDEF";

    private MsgFactory() {
    }

    public static Msg getMessage(String msg) {
        return new Msg(msg);
    }

    private static Msg build(String type, String... keyValues) {
        StringBuilder sb = new StringBuilder(type).append(SEPARATOR_TYPE);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(SEPARATOR_PARAMS).append(keyValues[i]).append(SEPARATOR_PARAM_VALUE).append(keyValues[i + 1]);
        }
        return new Msg(sb.toString());
    }

    public static Msg getSettingsDownloadReadyEvent() {
        return new Msg(EVENT_SETTINGS_DOWNLOADED);
    }

    public static Msg getSettingsUploadReadyEvent(boolean forUser, String filename, boolean unlock) {
        return build(EVENT_SETTINGS_UPLOADED, CONFIG_PARAM_TYPE, forUser ? SETTINGS_TYPE_USER : SETTINGS_TYPE_CONFIG,
                SETTINGS_FILENAME, filename, SETTINGS_UNLOCK, unlock ? VALUE_TRUE : VALUE_FALSE);
    }

    public static Msg getFirmwareUploadReadyEvent(String filename) {
        return build(EVENT_FIRMWARE_UPLOADED, SETTINGS_FILENAME, filename);
    }

    public static Msg getTFTPReadRequest(String filename) {
        return build(TFTP_READ_REQUEST, TFTP_PARAM_FILENAME, filename);
    }

    public static Msg getTFTPWriteRequest(String filename) {
        return build(TFTP_WRITE_REQUEST, TFTP_PARAM_FILENAME, filename);
    }

    public static Msg getTFTPAckReply(int block) {
        return build(TFTP_REPLY_ACK, TFTP_PARAM_BLOCK, Integer.toString(block));
    }

    public static Msg getTFTPErrorMsg(int errCode) {
        return build(TFTP_REPLY_ERROR, TFTP_PARAM_ERR_CODE, Integer.toString(errCode));
    }

    /** The data goes as hex text, two digits a byte; an empty block gives "data=". */
    public static Msg getTFTPDataMsg(int block, byte[] data, int offset, int length) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            hex.append(HEX.charAt((data[i] >> 4) & 0x0F)).append(HEX.charAt(data[i] & 0x0F));
        }
        return build(TFTP_REPLY_DATA, TFTP_PARAM_BLOCK, Integer.toString(block), TFTP_PARAM_DATA, hex.toString());
    }

    /**
     * @return the bytes of the hex text, byte[0] for an empty (or absent) block, null if the text
     *         is not hex
     */
    public static byte[] parseHexString(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /** The line a unit sends to a listening library: "conn.establish: source=sovereign host=H port=P". */
    public static String getConnectionString(String host, int port) {
        return build(MSG_CONNECTION_STRING, PARAM_SOURCE, "sovereign", PARAM_HOST, host, PARAM_PORT,
                Integer.toString(port)).getStringData();
    }
}
