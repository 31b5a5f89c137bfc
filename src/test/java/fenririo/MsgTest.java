/*
 * Tests Msg's checks on the kind of a message and MsgFactory, which builds text messages of the
 * form "type: key=value ..." and carries binary data as hex.
 */
package fenririo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MsgTest {

    @Test
    void kindsOfMessage() {
        // A "BIN " prefix makes a message binary and not a string; a null message is none of the
        // three kinds.
        assertTrue(new Msg("BIN 0102").isBinary());
        assertFalse(new Msg("BIN 0102").isString());
        assertTrue(new Msg("event.heartbeat").isString());
        assertFalse(new Msg(null).isString() || new Msg(null).isBinary() || new Msg(null).isTFTPMessage());
        assertTrue(MsgFactory.getTFTPAckReply(2).isTFTPMessage());
        assertTrue(MsgFactory.getTFTPReadRequest("users.tar").isTFTPMessage());
        assertFalse(new Msg("req.config.unit: info=*").isTFTPMessage());
    }

    @Test
    void messagesReadTypeColonAndKeyValuePairs() {
        // true selects type=user and false selects type=config; filename and unlock are copied in
        // as given.
        assertEquals("event.status.setting.uploaded: type=user filename=users.tar unlock=false",
                MsgFactory.getSettingsUploadReadyEvent(true, "users.tar", false).getStringData());
        assertEquals("event.status.setting.uploaded: type=config filename=unitconf.tar unlock=true",
                MsgFactory.getSettingsUploadReadyEvent(false, "unitconf.tar", true).getStringData());
        assertEquals("event.status.setting.downloaded", MsgFactory.getSettingsDownloadReadyEvent().getStringData());
        assertEquals("req.tftp.err: code=5", MsgFactory.getTFTPErrorMsg(5).getStringData());
        assertEquals("conn.establish: source=sovereign host=localhost port=6811",
                MsgFactory.getConnectionString("localhost", 6811));
    }

    @Test
    void dataGoesAsHexAndComesBack() {
        byte[] data = { 0, (byte) 0xAB, (byte) 0x80, 0x7F, 1 };
        // Offset 1 and length 3 select bytes AB, 80 and 7F, which are written in upper-case hex;
        // length 0 leaves data= empty.
        assertEquals("req.tftp.data: block=3 data=AB807F", MsgFactory.getTFTPDataMsg(3, data, 1, 3).getStringData());
        assertEquals("req.tftp.data: block=4 data=", MsgFactory.getTFTPDataMsg(4, data, 0, 0).getStringData());
        // Parsing accepts lower-case hex and turns null into an empty array, but an odd length
        // such as "AB8" or a non-hex character gives null.
        assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0x80, 0x7F }, MsgFactory.parseHexString("Ab807f"));
        assertArrayEquals(new byte[0], MsgFactory.parseHexString(null));
        assertNull(MsgFactory.parseHexString("AB8"));
        assertNull(MsgFactory.parseHexString("A-"));
    }
}
