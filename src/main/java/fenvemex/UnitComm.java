package fenvemex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public abstract class UnitComm {    
    private static final Logger logger = Logger.getLogger(UnitComm.class);
    private static final int BAUDRATE = 38400;
    /**
     * 8N1 framing sends 10 bits per character (start, 8 data, stop), giving 3840 characters per
     * second.
     */
    private static final int CHARS_PER_SECOND = (BAUDRATE / 10);  

    private static final int MSG_LENGTH_MAX = 255;
    private static final int UNITPC_COMMUNICATION_PERIOD = 99; // ms

    /**
     * Number of successive failed cycles tolerated; loss is reported on the next one, the eighth.
     */
    private static final int CONNECTION_LOST_ERR_COUNT = 7;
    
    // values for m_UnitCommOK:
    private static final int UNIT_COMM_UNKNOWN = 2; 
    private static final int UNIT_COMM_OK = 1; 
    private static final int UNIT_COMM_BROKEN = 0;  

    private static final int ERR_SEND_FAILED = 0;
    private static final int ERR_ECHO_LOST = 1;
    private static final int ERR_START_BYTE_LOST = 2;
    private static final int ERR_DATA_LOST = 3;
    private static final int ERR_CHECKSUM = 4;
    private static final int ERR_HEADER = 5;

    protected static void throwError(String msg) throws IOException {
       throw new IOException(msg);
    }  
    
    protected int m_UnitCommOK = UNIT_COMM_UNKNOWN; // value from UNIT_COMM_OK, UNIT_COMM_BROKEN or UNIT_COMM_UNKNOWN
    protected int m_UnitCommErrCnt = 0; // Count successive errors in communication

    private boolean m_Run = false;  // Flag to control UnitComm thread execution. If false, thread should shutdown. 

    protected boolean m_TerminalMode = false;  // If true, terminal mode has been enabled and UnitComm is NOT used.    
    
    private static CommPortIdentifier m_PortIdent;
    
    private static Enumeration portList;

    protected InputStream inputStream; 
    protected OutputStream outputStream; 
    
    private SerialPort serialPort;
    
    // Record file for communication data between PC and unit
    protected FileOutputStream recout = null;
    protected FileInputStream playin = null;

    protected String recordFile = null; 
    protected String playbackFile = null;
    
    //for testing use true to display terminal comm data:
    protected static final boolean  SHOW_TERMINAL_DATA = "true".equals(System.getProperty("garrerex.showterminalcommdata"));
    
    
    /**
     * Scans every port, and if several serial ports share the name, the last one wins. m_PortIdent
     * is static and is not cleared on a failed lookup, so an earlier match stays in place.
     */
    protected static boolean findComm(String port) {
        boolean portFound = false; 

        portList = CommPortIdentifier.getPortIdentifiers();
        
        while (portList.hasMoreElements()) {
            CommPortIdentifier portId = 
                (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portId.getName().equals(port)) {
                    portFound = true;
                    m_PortIdent = portId; 
                }
            } 
        }
        if (!portFound) {
            logger.warn("Port " + port + " not found.");
        }
        return portFound;
    } 

    /**
     * Open record and playback files if their names are set
     */
    protected void openPlayAndRecFiles() {
        if (recordFile != null) {
            try {
                recout = new FileOutputStream(recordFile);
                logger.info("*** Recording unit communication to a file: " + recordFile);
            } catch (FileNotFoundException e) {
                logger.debug(e.toString(),e);
            }
        }
        if (playbackFile != null) {
            try {
                playin = new FileInputStream(playbackFile);
                logger.info("*** Playback unit communication from a file: " + playbackFile);
            } catch (FileNotFoundException e) {
                logger.debug(e.toString(),e);
            }        
        }  
    } 
    
        
    protected int readComm(byte[] bytes, int offset, int length) {
        int lenread = 0;
               
        // With javax.comm, a receive threshold plus a receive timeout makes read block until
        // length bytes arrive or 1000 ms pass. If either setting is unsupported, the failure is
        // only logged and the driver's default read behaviour applies.
        try {
            if (serialPort != null) {
                serialPort.enableReceiveThreshold(length);
            }
        } catch (UnsupportedCommOperationException e) {
            logger.debug(e.toString(),e);
        }
        
        try {
            if (serialPort != null) {
                serialPort.enableReceiveTimeout(1000);
            }
        } catch (UnsupportedCommOperationException e) {
            logger.debug(e.toString(),e);
        }

        // Perform the actual read, from whichever source available based on run-time arguments
        if (playin != null) { 
            // ----------------------------------------------------------------------------------
            // allows for playing back input communication for testing
            try {              
            	lenread = playin.read(bytes, offset, length);

            	// When we are at the end of the file, reopen and start from begining
            	if(lenread == -1) {
            		// Playback loops forever. A file that still reads empty after reopening
            		// returns -1 to the caller.
            		playin.close();
            		playin = new FileInputStream(playbackFile);
            		lenread = playin.read(bytes, offset, length );
            	}
            } catch (IOException ioe) {
            	logger.debug(ioe.toString(), ioe);
            }
            // --------------------------------------------------------------------------- 
        } else {
        	// Recording happens only on this serial branch, so a playback session writes nothing
        	// to the record file.
        	try {
        		// Read from the inputstream.
        		if (inputStream != null) {
        			lenread = inputStream.read(bytes, offset, length );
        		}

    			// Record protocol when option provided
        		if(recout != null)
        		{
        			if (lenread == 0) {
        				// Save a byte of 0 when nothing is read
        				byte[] null_byte = new byte[1];
        				recout.write(null_byte, 0, 1);
        			} else {
        				recout.write(bytes, offset, lenread);
        			}
        		}
        	} catch(IOException e) {
        		// Save whatever bytes might have been read.
        		try {
        			if (recout != null) {
        				recout.write(bytes, offset, lenread);
        			}
        		} catch (IOException ee) {
        			logger.debug(ee.toString(),ee);
        		}
        	}
        }

        // Return the number of bytes received in the read 
        return lenread;
    }
        
    /**
     * Always reports the full length; a missing stream or a failed write is only logged.
     */
    protected int writeComm(byte[] bytes, int offset, int length) {
        // Write bytes to outputstream
        try {
            if (outputStream != null) {
                outputStream.write(bytes, offset, length );
            }
        } catch(IOException e) {
            logger.debug(e.toString(),e);
        }
        return length;
    }

    protected void closeComm() {
        // Close the serial port.
        if (serialPort != null) {
            serialPort.close();
        }

        // Close the record file
        if (recordFile != null && recout != null)  {            
            try {
    			recout.close();
            } catch(IOException e) {
            	logger.debug(e.toString(),e);
            }
        }                    
    }
       
    protected void initComm(String COMport) throws IOException {
    	// Opens record/playback files as requested and initializes for I/O
        openPlayAndRecFiles();
       
        // Look for the hardware-level com port.
        if (!findComm(COMport) && playbackFile == null) {
            // A missing port is fatal only without a playback file. With one, the class runs
            // without a serial port, and every serial step below is skipped.
            throwError("Dental Unit Connection Problem: COM-port "+COMport + " failed to find, javax.comm problem."); 
        } 

        // Open the port represented by the CommPortIdentifier object. Give 
        // the open call a timeout of 2 seconds to ensure
        // that the port has been freed up.  If the port is used by another 
        // application and no playback file is set, return an error.
        try {           
            if (m_PortIdent != null) {
                // returns serial port
                serialPort = (SerialPort) m_PortIdent.open("UnitComm", 2000);
            }
        } catch(PortInUseException e) {
            // Same rule for a busy port: with playback, serialPort stays null and reads come from
            // the file.
            if (playbackFile == null) {
                throwError("Dental Unit Connection Problem: failed to open COM-port. " +
                    "Close all other applications that might use COM-Port:" + COMport + " "+ e.getMessage());
            }
        }
        
        // Get the port's streams.  We use the input stream to read in replies
        // and statuses from the unit, and the output stream to send it
        // commands.
        try {
            if (serialPort != null) {
                inputStream = serialPort.getInputStream();        
            }
        } catch (IOException e) {
            throwError("Dental Unit Connection Problem: COM-port "+ COMport + " failed to configure: Cannot read. "
                + e.getMessage());
        }       
        
        try {
            if (serialPort != null) {
                outputStream = serialPort.getOutputStream();       
            }
        } catch (IOException e) {
            throwError("Dental Unit Connection Problem: COM-port "+COMport + " failed to configure: Cannot write.");
        }
        
        // Disable callbacks when new data arrives.
        if (serialPort != null) {
            serialPort.notifyOnDataAvailable(false);
        }
        
        // Configure the serial params.
        try {
            if (serialPort != null) {
                serialPort.setSerialPortParams(
                    BAUDRATE, 
                    SerialPort.DATABITS_8, 
                    SerialPort.STOPBITS_1, 
                    SerialPort.PARITY_NONE);
            }
        } catch(UnsupportedCommOperationException e) {
        throwError("Dental Unit Connection Problem: COM-port "+COMport + " failed to configure: Could not set params.");
        }

        if (serialPort != null) {
            serialPort.setDTR(false);
            serialPort.setRTS(true);
        }
        
        if (serialPort != null) {
            logger.info("COM-port " + serialPort.getName() + " succesfully opened");       
        }else{
            logger.warn("COM-port " + COMport + " NOT opened but Playback-operation enabled");       
        }
    }

    protected abstract void setKeypadCode(byte[] keypadCode);        
    protected abstract void processMessage(byte[] m);
    protected abstract int  getTxMessage(byte[] m);
    protected abstract void unitConnected();
    protected abstract void unitConnectionLost();
    
    protected void commErrorOccured(int errCode, String msg) {
        flushComm();
        logger.error(msg);
    }

    /**
     * Only clears the flag. The worker finishes its current cycle, then closes the port and record
     * file on its own thread.
     */
    public void close() {
    	m_Run = false;
    }
            

    /**
     * A zero timeout becomes 1 ms, and a negative one throws. An interrupt is logged and
     * swallowed, so it does not stop the caller; the unit thread stops only through close().
     */
    public final static void waitsome(long timeout) {
        if (timeout == 0) timeout = 1; 
        if (timeout < 0) {
            throw new IllegalArgumentException("Negative wait timeout specified " + timeout);
        }

        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            logger.debug(e.toString(),e);
        }                 
    }

    protected void flushComm() {
        byte[] b = new byte[1];
        int n;
        
        // Draining through readComm would consume playback data or add entries to the record file,
        // so in those modes only the 1 ms pause is kept.
        if(playin != null || recout != null) {
            waitsome(0);
            return;            
        }

        // Reads single bytes until a read returns nothing. With a threshold of 1 and the 1 s
        // receive timeout, that final read can wait a full second.
        do {
        	waitsome(0);
        } while ((n = readComm(b, 0, 1)) > 0);
    }    
    
    /**
     * Sets up communication and starts the worker thread. Each cycle it sends one message, reads
     * the echo and the unit's reply, and updates the link state, until close() is called.
     */
    public void talkToUnit(String commAddress, String RecFile, String PlayFile) throws IOException {
        Thread thread = new Thread(null, new Runnable() {

            // Reverses the 8-to-7 packing for frames only, so the header byte must already be
            // stripped. Only whole 8-byte frames are decoded (n / 8), and any leftover bytes are
            // ignored. Each frame gives 7 bytes: the stored seven bits shifted up, plus one bit
            // from the frame's eighth byte, with bit 6 going to the first byte. Example: 24 bytes
            // in give 21 bytes out.
            private byte[] convertMessageFrom7BitTo8Bit(byte[] b, int n) {
                // Used to convert a 7-bit message to an 8-bit message. Needed
                // to translate an incoming 7-bit message to one usable here.
                byte[] result = new byte[MSG_LENGTH_MAX];
                int dataPackets;        // Stores the number of data packets per message
                int byteLoop;           // Byte by byte loop - inside of frame loop
                int frameLoop;          // Frame by frame loop
                
                dataPackets = n / 8;
                
                for (frameLoop = 0; frameLoop < dataPackets; frameLoop++) {
                    // For each incoming frame
                    
                    for (byteLoop = 0; byteLoop < 7; byteLoop++) {
                        // For each byte in the current frame...
                        
                        // First move over the byte...
                        result[frameLoop * 7 + byteLoop] = (byte)(b[frameLoop * 8 + byteLoop] << 1);

                        // Then, append the bit from the last byte of the frame
                        result[frameLoop * 7 + byteLoop] |=
                            (b[frameLoop * 8 + 7] >> (6 - byteLoop)) & 0x01;
                    }
                }
                
                return result;
            }
            
            // Packs n binary bytes into 8-byte frames for the wire. Each frame holds the upper
            // seven bits of 7 source bytes, then an eighth byte gathering their low bits, with the
            // first byte's bit highest. Every byte after the header has bit 7 clear, so only the
            // header carries 0x80. Example: n = 10 gives 2 frames, header 0x81, and 17 bytes in
            // all. Those frames read 14 source bytes, so the 4 bytes past n come from whatever the
            // buffer holds.
            private byte[] convertMessageFrom8BitTo7Bit(byte[] b, int n) {
                byte[] result = new byte[MSG_LENGTH_MAX];
                byte byteLoop;
                byte frameLoop;
                byte dataPackets;     // Total number of data packets in the message
                
                // Number of packets is the number of bytes divided by 7 (number of data
                // bytes per frame) rounded up (leftover packets)
                dataPackets = (byte)((n + 6) / 7);
                
                // Flag start-of-message byte with the appropriate length
                result[0] = (byte)(0x80 | (dataPackets - 1));

                // Now move each byte...
                for (frameLoop = 0; frameLoop < dataPackets; frameLoop++) {
                    // For each outgoing frame
                    
                    for (byteLoop = 0; byteLoop < 7; byteLoop++) {
                        // For each byte in the current frame...
                        
                        // Collect the lowest bit into the last byte of the frame...
                        result[1 + frameLoop * 8 + 7] = (byte)(result[1 + frameLoop * 8 + 7] << 1);
                        result[1 + frameLoop * 8 + 7] |= b[frameLoop * 7 + byteLoop] & 0x01;

                        // Then, store the upper seven bits...
                        result[1 + frameLoop * 8 + byteLoop] = (byte)((b[frameLoop * 7 + byteLoop] >> 1) & 0x7F);
                    }
                }
                
                return result;
            }
        
            // Verify a message (via checksum) that it was received correctly.
            private boolean checkMessage(byte[] b, int n) {
                boolean ok = false;
             
                // The sum of all n bytes modulo 256 must be 0xFF. Masking after each add keeps the
                // result right even though negative bytes are sign-extended. Example: 0x10 plus
                // 0xEF gives 0xFF and passes.
                int checksum = 0;
                for(int t = 0; t < n; t++){
                    checksum += b[t];
                    checksum &= 0x000000FF;
                }
                if(checksum == 0xFF) ok = true;

                
                return ok;
            }     
            
            @Override
            public void run() {
                // ---------- Local thread variables ----------
                // For storing status in the following while loop
                boolean ok;
                boolean lastok;

                // Buffers for incoming and outgoing messages
                byte transmitBinaryData[];
                byte transmit7BitData[];
                byte receive7BitData[]; 
                byte receiveBinaryData[];
                
                int     shouldReceive7BitLength;
                int           received7BitLength;
                int    transmitBinaryLength;
                int    transmit7BitLength;    
                int    transmitted7BitDataLength;
                int    receivedBinaryLength;
              
                transmitBinaryData = new byte[MSG_LENGTH_MAX];   
                transmit7BitData = new byte[MSG_LENGTH_MAX];
                receive7BitData = new byte[32 * 8]; // a header byte announces up to 32 frames
                receiveBinaryData = new byte[MSG_LENGTH_MAX];

                ok = false;
                lastok = true;
                // Starts in UNIT_COMM_UNKNOWN so the first good cycle always calls unitConnected.
                m_UnitCommOK = UNIT_COMM_UNKNOWN;
                

                flushComm();
                
                // -------------------------------------------------------------------
                // Main thread execution - run the outgoing message producer/receiver
                // while m_Run is true. In terminal mode the loop only sleeps.
                // -------------------------------------------------------------------                
                while(m_Run) {
                    synchronized(UnitComm.this) {
                        if(!m_TerminalMode) {
                            // Was the transmit successful?
                            ok = true;
                            
                            // Get the next message to transmit from unit communications interface
                            transmitBinaryLength = getTxMessage(transmitBinaryData);
                            
                            // Convert sent message to 7-bit data for transmitting to PMU
                            transmit7BitData = convertMessageFrom8BitTo7Bit(transmitBinaryData, transmitBinaryLength);
                            // Must match the converter's output: one header byte plus 8 bytes per
                            // started 7-byte frame. Example: 10 bytes make 2 frames, so 17 bytes
                            // are sent.
                            transmit7BitLength = (((transmitBinaryLength + 6) / 7 * 8) + 1);

                            // Transmit message and check for successful transmit
                            transmitted7BitDataLength = writeComm(transmit7BitData, 0, transmit7BitLength); 
        
                            if(transmitted7BitDataLength != transmit7BitLength) {
                                commErrorOccured(ERR_SEND_FAILED, 
                                    "Dental Unit Connection Problem: COM-port message data was not sent properly "+transmitted7BitDataLength+" of "+transmit7BitLength+" was sent, COM port failed to open or already open?");
                                ok = false;
                            }
        
                            waitsome(UNITPC_COMMUNICATION_PERIOD);
        
                            // If we are expecting to receive a message from the unit...
                            if(transmitted7BitDataLength > 0) {
                                // If in playback mode and last message received was not correct,
                                // do not receive message (fake error counting to get in order in playback file).
                                if((playin != null) && !lastok) {
                                    // A zero length makes readComm read nothing and return 0. The
                                    // echo check then passes without consuming playback bytes.
                                    transmitted7BitDataLength = 0;
                                }
                                
                                // Read back the echo of the transmitted message.
                                shouldReceive7BitLength = transmitted7BitDataLength; 
                                // The reply is read only after the whole echo has been consumed,
                                // so the start byte is never taken from echo bytes.
                                received7BitLength = readComm(receive7BitData, 0, shouldReceive7BitLength);
                                
                                if(received7BitLength != shouldReceive7BitLength) {
                                    commErrorOccured(ERR_ECHO_LOST,getCommErrorMsg() + "(message echo data was not received: "+received7BitLength +" of "+shouldReceive7BitLength+" received)");
                                    ok = false;
                                }
                                else {
                                    // Clear arrays after the first read.
                                    Arrays.fill(transmit7BitData, transmitted7BitDataLength, (MSG_LENGTH_MAX-1), (byte) 0);
                                    Arrays.fill(receive7BitData, received7BitLength, (MSG_LENGTH_MAX-1), (byte) 0);
                                    
                                    // Wait for the start of message byte
                                    shouldReceive7BitLength = 1; 
                                    received7BitLength = readComm(receive7BitData, 0, shouldReceive7BitLength);
                                    
                                    if(received7BitLength != shouldReceive7BitLength) {
                                        commErrorOccured(ERR_START_BYTE_LOST,getCommErrorMsg() + "    (2: Message start byte not received.)");
                                        ok = false; 
                                    }
                                    else {              
                                        // Only read the message body when the header starts with 110 (Ack byte)
                                        if ((receive7BitData[0] & 0xE0) == 0xC0) {
                                             // The header byte holds the number of frames to read.
                                             shouldReceive7BitLength =  ((receive7BitData[0] & 0x1F) + 1) * 8;  //1->8, 2->16, 3->24.                                                                                            
                                             // Reading at offset 0 overwrites the header byte, so
                                             // the decoder gets frames only, which it requires.
                                             received7BitLength= readComm(receive7BitData, 0, shouldReceive7BitLength);                
                                             if(received7BitLength != shouldReceive7BitLength) {
                                                 commErrorOccured(ERR_DATA_LOST,getCommErrorMsg() + "    (3:Message data was not received correctly.)");
                                                 ok = false;
                                             }
                                             else {  
                                                 receiveBinaryData = convertMessageFrom7BitTo8Bit(receive7BitData, received7BitLength);
                                                 receivedBinaryLength = (received7BitLength / 8) * 7;
        
                                                 if(checkMessage(receiveBinaryData,receivedBinaryLength)) {
                                                     processMessage(receiveBinaryData);
                                                 }
                                                 else {
                                                     commErrorOccured(ERR_CHECKSUM,getCommErrorMsg() + "    (4 : Received message checksum error)");
                                                     ok = false;
                                                 }
                                             }
                                        } else {
                                            commErrorOccured(ERR_HEADER,getCommErrorMsg() + "   (5: Error in header-byte of received message.)");
                                            ok = false;    
                                        }                                               
                                    }
                                }       
                            }
                            
                            // lastok decides whether the next cycle skips the echo read in
                            // playback.
                            lastok = ok;
                            if(ok) {
                                m_UnitCommErrCnt = 0;
                                if(m_UnitCommOK != UNIT_COMM_OK) { 
                                    unitConnected();                                     
                                    m_UnitCommOK = UNIT_COMM_OK;           
                                }
                            }
                            else {
                                // The counter stops at CONNECTION_LOST_ERR_COUNT, so
                                // unitConnectionLost fires on the eighth successive failed cycle.
                                // It fires only once until a good cycle calls unitConnected again.
                                if(m_UnitCommErrCnt >= CONNECTION_LOST_ERR_COUNT) {
                                    if(m_UnitCommOK != UNIT_COMM_BROKEN) {
                                        unitConnectionLost();
                                        m_UnitCommOK = UNIT_COMM_BROKEN;            
                                    }
                                }
                                else {
                                    m_UnitCommErrCnt++;
                                }
                            }  
                        } else {  // Terminal mode: sleep the rest of the period
                            waitsome(UNITPC_COMMUNICATION_PERIOD);
                        }
                    }
                }
                logger.trace("UnitComm thread finished");
                closeComm();
            }
        }, 
        "GARREREXUnitComm");    
                
        // Both names must be non-null; an empty string leaves that option off.
        if (RecFile.length() != 0) recordFile = RecFile;  

        if (PlayFile.length() != 0) playbackFile = PlayFile;
        
        // initComm runs before start, so if it throws, the thread never starts and what it
        // opened is closed here.
        try {
            initComm(commAddress);
        } catch (IOException e) {
            closeComm();
            if (playin != null) playin.close();
            throw e;
        }
        m_Run = true; // set before the start, so that a close() right after this call stops the thread
        thread.start();                           
    }
    
    private static String getCommErrorMsg() {
        return "Dental Unit Connection Problem: Check that dental unit is switched on and that cable is properly connected.";
    }
    
    public static void main(String args[]) {
        // Only loads the log4j configuration; it starts no communication.
        PropertyConfigurator.configure("log4j.properties");
    }

    // Method to enable terminal mode
    public void initTerminalMode() {
    	// Sleeps 1 s after setting the flag before returning. The worker holds the lock for a
    	// whole cycle, so the flag is set between cycles and read at the start of the next one.
    	synchronized(this) {
    		m_TerminalMode = true;
    	}
    	waitsome(1000);
    }  
           
    // Method to disable terminal mode
    public void exitTerminalMode() {
    	synchronized(this) {
    		m_TerminalMode = false;
    	}
    }
    
    /**
     * Gives up after 11 reads, and each read may block up to the 1 s receive timeout. The array is
     * always n long, and any unfilled tail stays zero.
     */
    private byte[] readBytes(int n) {
        int l = n;
        byte b[] = new byte[n];
        int tout = 0;
        
        while(l > 0) {
            // Sleeps for the time the remaining bytes need on the line. Example: 20 bytes take 20
            // * 1000 / 3840 = 5 ms. Fewer than 4 bytes round to 0, which waitsome turns into 1 ms.
            waitsome(l * 1000 / CHARS_PER_SECOND);
            l -= readComm(b, n - l, l);
            tout++;
            if(tout > 10) break;
        }
        
        return b;
    }
    
    /**
     * Reads one byte at a time into an 80-byte buffer. It stops when eomchr arrives (kept in the
     * result), when the buffer fills, or after 120 s. The result holds only the bytes read and may
     * be empty.
     */
    private byte[] readToEom(int eomchr) {
        byte[] buffer = new byte[80];
        int readBytesTotal = 0;

        long t0 = System.currentTimeMillis();
        while (true) {
        	waitsome(0);
        	int lastReadBytes = readComm(buffer, readBytesTotal, 1);
        	if (SHOW_TERMINAL_DATA) {
        		logger.trace("READTOEOM: received bytes: "+lastReadBytes);        		
        		if(lastReadBytes > 0) logger.trace("READTOEOM: read byte is = " + buffer[readBytesTotal]);        		
        	}
        	readBytesTotal += lastReadBytes;

        	if (lastReadBytes > 0 && buffer[readBytesTotal - lastReadBytes] == eomchr) {
        		break;
        	}

        	if (readBytesTotal >= buffer.length) {
        		break;
        	}
        	long t1 = System.currentTimeMillis();
        	if (t1 - t0 >= 120000) {
        		logger.info("timeout in " + (t1 - t0));
        		break;
        	}
        }

        byte[] d = new byte[readBytesTotal];
        for (int i = 0; i < readBytesTotal; i++) d[i] = buffer[i];

        return d;
    }

    public byte[] talkToTerminal(byte[] line, boolean eatEcho, int msglen, int eomchr) {
        // Returns null unless terminal mode is on. With eatEcho, the echo is read only to remove
        // it from the input, and the returned bytes are always the response. A msglen above 0
        // reads that many bytes; otherwise reading stops at eomchr.
        if(!m_TerminalMode) return null;

        byte[] b = null;
        
        // Transmit line buffer contents to serial port.
        if(line != null) {
            if(SHOW_TERMINAL_DATA) logger.trace("TXMT: " + new String(line));
            writeComm(line, 0, line.length);
            if(eatEcho) {
               b = readBytes(line.length);
               if(SHOW_TERMINAL_DATA) logger.trace("ECHO: " + new String(b));
            }
        }
        
        // Read response from terminal. After this, b contains the response.
        if(msglen > 0) { 
            b = readBytes(msglen); // Read msglen bytes
            if(SHOW_TERMINAL_DATA) logger.trace("RX-L: " + new String(b));
            return b;
        } else {
            b = readToEom(eomchr); // Read until eomchar is received 
            if(SHOW_TERMINAL_DATA) logger.trace("RX-M: " + new String(b));
            return b;
        }        
    }  
      
}
