package fenririo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import garrerex.exceptions.GARREREXException;

/**
 * Use this class to handle TFTP transfer with the PM. 
 * First call sendData or requestFile etc. in order to initiate TFTP communication. 
 * Then use handleMsg and isFinished functions until transfer is complete. If TFTP errors occur, 
 * TFTP exceptions will be thrown.
 *
 */


public class TFTPWorker {

        /**
         * Only SENDING and RECEIVING count as active. Both finished states are left by cleanup,
         * whether the transfer succeeded or failed.
         */
        enum TransferState {
                NOT_ACTIVE,
                SENDING,
                RECEIVING,
                SEND_FINISHED,
                RECEIVE_FINISHED
        };

        private static final Logger logger = Logger.getLogger(TFTPWorker.class);

        // Lib errors
        public static final int TFTP_NO_ERR = 0;
        public static final int TFTP_ERR_UNKNOWN = -1;                  // Unknown error
        public static final int TFTP_ERR_INVALID_DATA_PACKET = -2;      // TFTP-server appears to have sent faulty data packet. Aborting.
        public static final int TFTP_ERR_FAILED_TO_WRITE_FILE = -3;     // Writing the received data to output file failed
        public static final int TFTP_ERR_TRANSFER_ALREADY_ACTIVE = -4;  // No new TFTP-transfer can be initialized at this time

        // TFTP-errors. Do not change values!
        public static final int TFTP_UERR_FILE_NOT_FOUND = 1;
        public static final int TFTP_UERR_ACCESS_VIOLATION = 2;
        public static final int TFTP_UERR_DISK_FULL = 3;
        public static final int TFTP_UERR_ILLEGAL_OPERATION = 4;
        public static final int TFTP_UERR_UNKNOWN_TRANSFER_ID = 5;
        public static final int TFTP_UERR_FILE_ALREADY_EXISTS = 6;
        public static final int TFTP_UERR_NO_SUCH_USER = 7;

        /**
         * Size of a full data block. Any shorter block marks the end of a transfer in both
         * directions.
         */
        public static final int FRAME_SIZE_IN_BYTES = 512;

        SovereignConnection m_conn;
        String m_srcFilename, m_targetFilename;
        FileOutputStream m_writer = null;
        TransferState m_state = TransferState.NOT_ACTIVE;

        byte[] m_dataToSend = null;             // Data to be sent with sendData.
        int m_lastSentPacketId = 0;             // Id of the last data packet sent.
        int m_lastReceivedPacketId = 0;         // Id of the last data packet written to file.
        int m_lastErrorCode = TFTP_NO_ERR;      // If errors occur, this is set.
        boolean m_lastPacketSent = false;       // Set to true when packet < 512 bytes has been sent.

        // transfer statistics
        int m_bytesTransferred = 0;
        long m_startedTimestamp = 0L;           // Used to calculate statistics, filled with System.nanoTime() value.

        public TFTPWorker(SovereignConnection conn) {
                m_conn = conn;
        }

        public int getLastErrorCode() {
                return m_lastErrorCode;
        }

        public void requestFile(String filename, String targetFilePath) throws TFTPException, FileNotFoundException {

                // Only an active transfer blocks a new one. NOT_ACTIVE and both finished states
                // are accepted.
                if (m_state == TransferState.RECEIVING || m_state == TransferState.SENDING)
                        throw new TFTPException(TFTP_ERR_TRANSFER_ALREADY_ACTIVE);

                m_lastErrorCode = TFTP_NO_ERR;

                // Initialize stats
                m_bytesTransferred = 0;
                m_startedTimestamp = System.nanoTime();

                m_srcFilename = filename;
                m_targetFilename = targetFilePath;
                m_lastReceivedPacketId = 0;
                // The output file is opened before the read request is sent. If it cannot be
                // opened, no request goes out and the state is unchanged.
                m_writer = new FileOutputStream(m_targetFilename);

                logger.info("TFTPWorker: file requested: " + filename);

                // Send request to PM to get file
                Msg request = MsgFactory.getTFTPReadRequest(filename);
                m_conn.sendMessage(request);

                m_state = TransferState.RECEIVING;
        }

        public void sendData(byte[] data, String filename) throws TFTPException, GARREREXException {

                if (m_state == TransferState.RECEIVING || m_state == TransferState.SENDING)
                        throw new TFTPException(TFTP_ERR_TRANSFER_ALREADY_ACTIVE);

                if (data == null)
                        throw new GARREREXException("TFTP input data is NULL!");

                // Initialize stats
                m_lastErrorCode = TFTP_NO_ERR;
                m_bytesTransferred = 0;
                m_startedTimestamp = System.nanoTime();

                m_lastSentPacketId = 0;
                m_lastPacketSent = false;
                m_dataToSend = data;

                logger.info("TFTPWorker: file send requested: " + filename + ". data size = " + data.length);

                m_state = TransferState.SENDING;

                // Send request to PM to write file

                Msg request = MsgFactory.getTFTPWriteRequest(filename);
                m_conn.sendMessage(request);
        }
        
        public boolean isFinished() {
                if (m_state == TransferState.RECEIVE_FINISHED || m_state == TransferState.SEND_FINISHED)
                        return true;
                return false;
        }

        /**
         * Use this function to pass any TFTP type message to this class.
         * Returns false if the message is not a TFTP message or cannot be parsed.
         */

        public boolean handleMsg(Msg msg) throws TFTPException {

                if (msg == null || msg.isTFTPMessage() == false)
                        return false; // Not a TFTP message, not handled here

                logger.info("TRYING TO PARSE TFTP MESSAGE");

                String strMsg = msg.getStringData();
                // Expected format is "<header> <key=value key=value ...>". Text without a space is
                // rejected.
                int firstDelimiter = strMsg.indexOf(" ");
                if (firstDelimiter < 0) {
                        logger.warn("INVALID TFTP MSGTYPE: no event separator: " + msg);
                        return false;
                }

                String header = strMsg.substring(0, firstDelimiter).trim();
                String params = strMsg.substring(firstDelimiter + 1).trim();

                logger.info(header);
                logger.info(params);

                // Headers are matched by prefix or substring. A TFTP message with an unrecognised
                // header is still reported as handled.
                if (header.startsWith(SovereignMsg.TFTP_REPLY_DATA)) {
                        if (m_state == TransferState.RECEIVING) {
                                handleDataMsg(params);

                        }
                        else logger.warn("TFTP DATA Message arrived even though transfer should not be in progress! ignoring msg : "
                                + msg.toString());
                }
                else if (header.startsWith(SovereignMsg.TFTP_REPLY_ACK)) {
                        if (m_state == TransferState.SENDING) {
                                handleAckMsg(params);
                        }
                        else logger.warn("TFTP ACK Message arrived even though SEND should not be in progress! ignoring msg : "
                                + msg.toString());
                }
                else if (header.contains("tftp.err")) {

                        logger.warn("TFTP ERROR OCCURED: " + params);

                        // TFTP error response
                        String errCode = parseParamValue(params, SovereignMsg.TFTP_PARAM_ERR_CODE);
                        // Stays TFTP_ERR_UNKNOWN when the tag is absent, because
                        // Integer.parseInt(null) also throws NumberFormatException.
                        int nErr = TFTP_ERR_UNKNOWN;
                        try {
                                nErr = Integer.parseInt(errCode);
                        }
                        catch (NumberFormatException ne) {
                                logger.warn("INVALID TFTP MSG: Error code not numeric! " + errCode);
                        }

                        // Decides which finished state the error leaves behind. abort always
                        // throws, so handleMsg never returns true for an error message.
                        boolean wasSend = m_state == TransferState.SENDING;
                        abort(nErr, wasSend);
                }

                return true;
        }

        private void handleDataMsg(String params) throws TFTPException{
                String block = parseParamValue(params, SovereignMsg.TFTP_PARAM_BLOCK);
                int nBlock = -1;
                try {
                        nBlock = Integer.parseInt(block);
                }
                catch (NumberFormatException ne) {
                        logger.warn("INVALID TFTP MSG: Block-id not numeric! " + block);
                }

                // A missing or non-numeric block id leaves -1. The packet is then dropped without
                // an ACK or a state change.
                if (nBlock < 0)
                        return;

                // Convert hex-string to raw binary
                String data = parseParamValue(params, SovereignMsg.TFTP_PARAM_DATA);
                byte[] arr = MsgFactory.parseHexString(data);
                if (arr == null) {
                        // Ignore the corrupted packet
                        logger.warn("INVALID TFTP MSG: corrupted data packet! " + data);
                        return;
                }

                // Send ack
                Msg ack = MsgFactory.getTFTPAckReply(nBlock);
                m_conn.sendMessage(ack);

                // A block sent again after a lost ACK is acknowledged again but not written twice.
                if (nBlock <= m_lastReceivedPacketId)
                        return;
                m_lastReceivedPacketId = nBlock;

                // Counts received bytes even when the write below fails.
                m_bytesTransferred += arr.length;

                // Write data to file
                try {
                        // Write only if some real data was received
                        if (arr.length > 0) {
                                logger.info("writing " + arr.length + " bytes..");
                                m_writer.write(arr);
                        }
                }
                catch (IOException e) {
                        logger.warn("Failed to write output file: " + e.getMessage());
                        abort(TFTP_ERR_FAILED_TO_WRITE_FILE, false);
                }

                // A packet shorter than a full frame ends the transfer.
                if (arr.length != FRAME_SIZE_IN_BYTES) {
                        // Everything received, close file and quit
                        logger.info("Last TFTP-msg received, transfer completed succesfully.");
                        transferFinished(false);
                }
        }

        private void handleAckMsg(String params) throws TFTPException {

                logger.info("HANDLE ACK!");
                String block = parseParamValue(params, SovereignMsg.TFTP_PARAM_BLOCK);
                int nBlock = -1;
                try {
                        nBlock = Integer.parseInt(block);
                }
                catch (NumberFormatException ne) {
                        logger.warn("INVALID TFTP MSG: Block-id not numeric! " + block);
                }
                if (nBlock < 0)
                        return;

                // Check if we got ACK for == last_sent_packet.
                // Else probably some error in data transfer occured.
                if (nBlock != m_lastSentPacketId) {
                        // Resending is not supported, quit the transfer.
                        logger.warn("Received ACK from different packet than sent! received : " + nBlock + ", sent : "
                                + m_lastSentPacketId);

                        // Send error to other end:
                        Msg errMsg = MsgFactory.getTFTPErrorMsg(TFTP_UERR_UNKNOWN_TRANSFER_ID);
                        m_conn.sendMessage(errMsg);

                        abort(TFTP_UERR_UNKNOWN_TRANSFER_ID, true);
                        return;
                }

                // This is checked before building another block, so the ACK for the short final
                // block ends the send instead of producing an extra packet.
                if (m_lastPacketSent) {
                        // We received ACK for last packet, transfer is finished.
                        transferFinished(true);
                        return;
                }

                // Pick subarray of whole data that can be sent in one packet and fire at it:
                boolean thisIsLast = false;
                // Block n carries bytes from (n-1)*512 onward, so after block 2 the offset is
                // 1024. With 1300 bytes of data, the next block holds 276 bytes and is marked
                // last.
                int offset = m_lastSentPacketId * FRAME_SIZE_IN_BYTES;
                int nextPacketSize = m_dataToSend.length - offset;
                if (nextPacketSize >= FRAME_SIZE_IN_BYTES) {
                        nextPacketSize = FRAME_SIZE_IN_BYTES;
                        thisIsLast = false;
                }
                else if (nextPacketSize < FRAME_SIZE_IN_BYTES) {
                        thisIsLast = true;
                }

                logger.info("about to send bytes = " + nextPacketSize);
                byte[] subarray = null;
                // When the data length is an exact multiple of 512 (or zero), this sends one empty
                // block so the receiver sees a short packet. With 1024 bytes, block 3 goes out
                // empty.
                if (nextPacketSize <= 0) {
                        subarray = new byte[0];
                }
                else {
                        subarray = new byte[nextPacketSize];
                        System.arraycopy(m_dataToSend, offset, subarray, 0, nextPacketSize);
                        // Bytes are counted when sent, not when acknowledged.
                        m_bytesTransferred += nextPacketSize;
                }

                // Data block ids start at 1, because 0 is the id acknowledged for the write
                // request.
                m_lastSentPacketId++;
                Msg msg = MsgFactory.getTFTPDataMsg(m_lastSentPacketId, subarray, 0, subarray.length);
                m_conn.sendMessage(msg);

                if (thisIsLast)
                {
                        m_lastPacketSent = true;
                        logger.info("This was last TFTP message for this transfer, id = " + m_lastSentPacketId);
                }
        }

        /**
         * cleanup stores errCode first, so the thrown exception carries the same code that
         * getLastErrorCode returns.
         */
        private void abort(int errCode, boolean wasSend) throws TFTPException {

                cleanup(errCode, wasSend);
                throw new TFTPException(m_lastErrorCode);

        }

        /**
         * Shared by success and failure. Both end in a *_FINISHED state, so isFinished is true
         * after an error too, and a new transfer may start.
         */
        private void cleanup(int errCode, boolean wasSend) {

                try {
                        if (m_writer != null)
                                m_writer.close();
                }
                catch (IOException e) {
                        logger.debug(e.toString(), e);
                }
                m_writer = null;
                m_dataToSend = null;
                m_lastErrorCode = errCode;

                if (wasSend)
                        m_state = TransferState.SEND_FINISHED;
                else
                        m_state = TransferState.RECEIVE_FINISHED;

                printSummary();
        }

        private void transferFinished(boolean wasSend) {
                cleanup(TFTP_NO_ERR, wasSend);
        }

    private void printSummary() {
            // Integer division truncates at each step. For 3,500,000,000 ns and 6200 bytes: 3500
            // ms, 6 kB, 3 s, so 2 kB/sec.
            long nanos = System.nanoTime() - m_startedTimestamp;
            long ms = nanos / 1000000;
            int kB = m_bytesTransferred / 1024;
            int seconds = (int)(ms / 1000);
            // Transfers shorter than a second report the whole amount as the rate
            int kBps = seconds > 0 ? kB / seconds : kB;
            logger.info("TFTP Transfer finished in " + ms + " ms. Transferred " + kB + "kB. (" + kBps + "kB/sec)");
    }
     

    /**
     * A non-static inner class, so it can only be created through a TFTPWorker instance. Negative
     * codes are the library errors above; positive codes are TFTP error numbers.
     */
    public class TFTPException extends IOException {
            int m_errCode = TFTP_ERR_UNKNOWN;

            public TFTPException(int errCode) {
                    super("TFTP error occured, error code : " + errCode);
                    m_errCode = errCode;
            }

            public int getErrorCode() {
                    return m_errCode;
            }
    }

    /**
     * params is a space-separated list of key=value pairs. The first matching key wins, and null
     * means the tag is absent. Splitting on "=" keeps only the text between the first and second
     * "=", so "a=b=c" gives "b".
     */
    private static String parseParamValue(String params, String tag) {
            String[] parTable = params.split(" ");

            if (parTable.length == 0) {
                    logger.warn("No required tag value pair found from TFTP-Msg: Tag = " + tag + ". Params = "
                            + params);
                    return null;
            }

            String value = null;
            for (String param : parTable) {
                    String[] keyValue = param.split("=");
                    if (keyValue.length < 2)
                            continue;

                    String key = keyValue[0];
                    if (key.equals(tag)) {
                            value = keyValue[1];
                            break;
                    }
            }
            return value;
    }

}
