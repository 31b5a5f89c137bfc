package obmenix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.Timer;

import org.apache.log4j.Logger;

import garrerex.FirmwareUpdateListener;
import garrerex.exceptions.GARREREXException;

/**
 * Updates the firmware of a Compact dental unit through the serial terminal.
 */
class PlanmecaCompactUnitFirmwareUpdater
{
    /**
     * COMPACT_FLASH is an S2 record file, CP2_AND_COMPACT_FLASH a package starting with "CP2", and
     * COMPACT_FL4_AND_CP3 a file whose zero-terminated name is "NAME:miu".
     */
    public enum FirmwareCompatibility
    {
        COMPACT_FLASH,
        CP2_AND_COMPACT_FLASH,
        COMPACT_FL4_AND_CP3,
        NOT_COMPATIBLE
    }

    private static final Logger logger = Logger.getLogger(PlanmecaCompactUnitFirmwareUpdater.class);

    /**
     * The size of the allocated space in the flash is 384kB.
     * CompactUnit flash-updating currently uses this size as a const when creating a flash-image.
     */
    private static final int COMPACT_FLASH_SIZE = 384*1024;

    /**
     * Line terminator of the S2 records in the firmware file and of the unit's terminal replies.
     */
    private static final int EOM_CHAR = '\n';

    /**
     * Used by the serial-level protocol:
     * byte given as a first data-byte when sending updates to Compact Motherboard.
     * NOTE: these are not ASCII chars, they are basically byte values (though they also
     * happen to be legal ASCII chars!)
     */
    private static final byte COMPACT_MAIN_UPDATE_START_BYTE    = 'B';
    /**
     * CP2 also starts its progress replies with this byte while programming the Compact flash.
     */
    private static final byte CP2_UPDATE_START_BYTE             = 'D';

    /**
     * The number of times a single flash-data-frame is tried to send.
     * Starts out with this and gradually goes down to zero - if still un-succesful, the update is canceled.
     */
    private static final int SINGLE_FRAME_MAX_TRYCOUNT = 10;

    /**
     * An exception to be thrown when execution cannot continue because update is not supported.
     */
    private static class UnsupportedUpdateOperationException extends GARREREXException
    {
    }

    /**
     * An exception to be thrown when Planmeca Update procedure needs to be terminated.
     * When this happens, the updater will NOT attempt to do the update automatically
     * anymore.
     */
    private static class AbortUpdateException extends GARREREXException
    {
    }

    /**
     * An exception to be thrown when Planmeca Update procedure is cancelled from outside.
     */
    private static class FirmwareUpdateCanceledException extends GARREREXException
    {
    }

    /**
     * Helper method for reading serial data.
     */
    private static int char2dec(char ch)
    {
       // Maps one hex digit to 0..15. Any other character gives 0 instead of an error.
       if (ch>='0'&&ch<='9') return ch-'0';
       if (ch>='A'&&ch<='F') return ch-'A'+10;
       if (ch>='a'&&ch<='f') return ch-'a'+10;
       return(0);
    }

    /**
     * Another helper method for reading serial data.
     *
     * @param buf
     * @param offs
     * @return int
     */
    private static int parseHex(String buf, int offs)
    {
        // Reads the two hex digits at offs and offs+1; for example, "3F" gives 3*16 + 15 = 63.
        char a = buf.charAt(offs);
        offs++;
        char b = buf.charAt(offs);
        return(char2dec(a)*16+char2dec(b));
    }

    /**
     * Helper method for comparing serial responses.
     *
     * @param  x
     * @param  y
     * @return boolean
     */
    private static boolean equals(byte[] x, String y)
    {
        // This is a prefix test: x matches when it starts with the bytes of y, and any bytes after
        // that are ignored. For example, a reply "O\r\n" matches "O". An x shorter than y never
        // matches.
        byte[] yb = y.getBytes();
        int len = yb.length;
        if (x.length < len)
            return false;
        for (int i=0; i<len; i++)
        {
            if (x[i]!=yb[i])
                return false;
        }
        return true;
    }

    /**
     * Helper method for comparing serial responses.
     *
     * @param  x
     * @param  y
     * @return boolean
     */
    private static boolean firstByteEquals(byte[] x, byte y)
    {
        // A null or empty array never matches.
        if( x == null || x.length < 1 )
            return false;
        else if( x[ 0 ] == y )
            return true;
        return false;
    }

    /**
     * Helper method for throwing an exception that makes the update restart.
     */
    private static void throwRestart() throws GARREREXException
    {
        // This throws a plain GARREREXException rather than one of the subclasses, so only the
        // generic catch in the retry loops handles it. That catch counts a failed pass and starts
        // again from the reset step.
        throw(new GARREREXException("***RESTART***"));
    }

    /**
     * Helper method for throwing an exception.
     */
    private static void throwAbort() throws AbortUpdateException
    {
        throw(new AbortUpdateException());
    }

    /**
     * Processes one line of the update package.
     *
     * @param  flashimage
     * @param  line
     */
    private static void processOneLine(byte[] flashimage, String line)
    {
        // Only S2 records are used. Any other record type, or a blank line, leaves the image
        // unchanged. Layout: "S2", a count byte, three address bytes, the data bytes and a
        // trailing checksum byte, each byte written as two hex digits.
        if (line.startsWith("S2"))
        {
            int reclen   = parseHex(line, 2);
            int addr_0   = parseHex(line, 4);
            int addr_1   = parseHex(line, 6);
            int addr_2   = parseHex(line, 8);

            // The three address bytes form a big-endian 24-bit address. For example, bytes 01 23
            // 45 give 0x012345 = 74565.
            int address = (((addr_0*256) + addr_1)*256)+addr_2;

            // The count covers the three address bytes, the data and the checksum. For example, a
            // count of 0x14 = 20 gives 20 - 3 - 1 = 16 data bytes.
            int datalen = reclen - 3 - 1; // Last (extra) byte is CS

            for (int offs = 0; offs < datalen; offs++)
            {
                byte b = (byte)parseHex(line, 10+offs*2);
                // Bytes whose address is at or past the end of the image (384 kB) are dropped
                // without error.
                if (address+offs < flashimage.length)
                    flashimage[address+offs] = b;
            }
        }
    }

    /**
     * This method sends data to given address in Compact Motherboard flash.
     * NOTE: the data to be sent needs to be prepared so that it does not
     * exceeed max_frame_size.
     *
     * @param  proxy            all serial comms goes via this proxy
     * @param  flashimage       all data to be sent
     * @param  offset           data for current frame starts at this offset
     * @param  datalen          data for current frame is this long
     * @return byte[]           serial responce from CompactM.
     */
    private static byte[] programOneBlock(ProxyConnection proxy, byte[] flashimage, int offset, int datalen, byte flash_update_start_byte) throws RemoteException
    {
        /* Data Frame consist of six parts:
         * 1. flash-update start-byte
         * 2. 3 bytes with address, written in binary format
         * 3. one byte indicating how long the data-field of the frame is
         * 4. data-field (with data to be written to the address)
         * 5. one checksum byte
         * 6. EOM (a single end-of-message char)
         */
        byte[] frame = new byte[1 + 3 + 1 + datalen + 1 + 1];

        // The frame is 6 bytes plus the data; for example, 128 data bytes give a 134-byte frame.
        // The length field holds a single byte, so datalen must stay at 255 or below.
        int i = 0;
        frame[i] = flash_update_start_byte; // StartByte(1)
        i++;

        // The address is sent big-endian in 3 bytes, so offsets must stay below 0x1000000.
        frame[i] = (byte)(offset>>16);      // Address(3)
        i++;
        frame[i] = (byte)((offset>>8) & 0xff);
        i++;
        frame[i] = (byte)(offset & 0xff);
        i++;

        frame[i] = (byte)(datalen & 0xff);  // Length (1)
        i++;
        for (int k = 0; k < datalen; k++)
        {
            byte b = flashimage[offset+k];
            frame[i] = b;                   // Data (len)
            i++;
        }
        int cs = 0;
        // The checksum covers everything after the start byte: address, length and data. It is
        // 0xFF minus the low byte of the sum. Summing signed bytes gives the same low 8 bits as
        // summing unsigned ones. For example, a sum of 0x1234 keeps 0x34 and sends 0xFF - 0x34 =
        // 0xCB.
        for (int j = 1; j < i; j++)
        {
            cs += frame[j];                 // CS(1): Checksum including address, length and data fields
        }
        cs = 0xff - (cs & 0xff);
        frame[i] = (byte)cs;
        i++;
        // Frames end with '\r'; the unit's reply is read up to EOM_CHAR.
        frame[i] = '\r';
        i++;

        // "O" means the frame was accepted. Any other reply is logged with its offset, and the
        // caller decides whether to retry.
        byte[] responce = proxy.talkToTerminal(frame, true, 0, EOM_CHAR);
        if( !equals(responce, "O" ) )
            logger.info("\nBURN RESP: " + new String(responce) + " for offset = " + offset);
        return responce;
    }

    /**
     * Helper class for keeping track of the firmwareupdate process.
     */
    static class FirmwareUpdateProgressUpdater
    {
        /**
         * These fields are shared between the update thread and the Swing timer, and they are read
         * and written under this object's lock.
         */
        String m_UpdatePhase;
        int m_UpdateAddress;
        int m_UpdateMaxAddress;
        boolean m_Busy = true;
        boolean m_OK   = false;
        boolean m_Cancel = false;
        int m_TryCnt;
        FirmwareUpdateListener m_Listener;

        /**
         * Constructor.
         */
        public FirmwareUpdateProgressUpdater(FirmwareUpdateListener listener, int maxaddress)
        {
            m_UpdatePhase = "Intializing firmware update";
            m_UpdateAddress = 0;
            m_UpdateMaxAddress = maxaddress;
            m_Listener = listener;

            // The timer fires every 100 ms on the Swing event thread and calls the listener while
            // holding this lock, so listener calls must not block. It stops once it has reported
            // the end.
            Timer timer = new Timer(100, new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    synchronized (FirmwareUpdateProgressUpdater.this)
                    {
                        if (m_Listener!=null)
                            m_Listener.updateProgressed(m_UpdateAddress, m_UpdateMaxAddress, m_UpdatePhase, m_Busy, m_OK);
                        if (!m_Busy)
                            ((Timer)evt.getSource()).stop();
                    }
                }
            });
            timer.start();
        }

        /**
         * Call when finished
         */
        public void setDone(boolean ok)
        {
            synchronized (this)
            {
                m_Busy = false;
                m_OK   = ok;
            }
        }

        /**
         * Call to update the current phase of firmware update.
         */
        public void setProgress(int cnt, String updatePhase, int updateAddr) throws FirmwareUpdateCanceledException
        {
            // A negative address keeps the last one; callers pass -1 for final messages.
            synchronized (this)
            {
                m_UpdatePhase = updatePhase;
                m_TryCnt = cnt;
                if (updateAddr>=0)
                    m_UpdateAddress = updateAddr;
            }
            // The cancel check comes after the lock is released. The exception unwinds the update
            // to its FirmwareUpdateCanceledException catch.
            if (m_Cancel)
                throw(new FirmwareUpdateCanceledException());
        }

        public int getMaximum()
        {
            return m_UpdateMaxAddress;
        }
    }

    /**
     * Uses a serial proxy to go through the serial control port.
     * It locks the dental unit into terminal mode for the duration of the
     * firmware update.  Then it resets the dental unit and follows the boot
     * process to update the cp2-unit software and then the compact unit flash.
     *
     * @param  proxy    all serial comms goes via this proxy
     * @param   cp2data  may contain cp2 update and compact motherboard update or compact motherboard update only
     */
    private static void updateToCP2( FirmwareUpdateProgressUpdater progressor,
                                     ProxyConnection proxy,
                                     byte[] cp2data )
    {
        // The finally block leaves terminal mode however the update ends.
        try
        {
            logger.info("Starting Compact mainboard and CP2-gui firmware-update");
            long t0 = System.currentTimeMillis();
            int cnt = 0;
            progressor.setProgress(cnt, "Entering terminal mode", 0);
            proxy.initTerminalMode();
            // Every pass starts again from the reset. cnt counts failed passes, and the sixth
            // failure ends the update.
            while (true)
            {
                // This is cleared on every pass and is only logged when a retry happens, to show
                // the last step that succeeded.
                String lastSuccessMsg = "";
                try
                {
                    progressor.setProgress(cnt, "RESETing Dental Unit...", 0);
                    logger.info("RESETing Dental Unit...");
                    byte[] responce = proxy.talkToTerminal(
                            new byte[] { (byte)0xa7, 'R', 'E', 'S', 'E', 'T', 'B', 'U', 0 }, false, 9, 0); // RESETBU preceded by 0xa7 and terminated with a zero byte
                    progressor.setProgress(cnt, "RESET done, wait for dental unit BOOT...", 0);
                    logger.info("RESETBU done, wait for dental unit BOOT...");
                    responce = proxy.talkToTerminal(null, false, 0, EOM_CHAR);
                    // ERR21.0 is tested before BOOT so that this reply ends the update at once
                    // instead of using up the retry passes.
                    if( equals( responce, "ERR21.0\r\n" ) )
                    {
                        progressor.setProgress(cnt, "UI-update not supported, ERR21.0.", 0);
                        logger.info("UI-update not supported, ERR21.0. responce: " + arrayToString(responce));
                        throw(new UnsupportedUpdateOperationException());
                    }
                    if (!equals(responce, "BOOT\r\n"))
                    {
                        logger.warn("BOOT failed, responce: " + arrayToString(responce));
                        throwRestart();
                    }
                    lastSuccessMsg = "BOOT";
                    progressor.setProgress(cnt, "Entering BOOT mode...", 0);
                    responce = proxy.talkToTerminal("BTCS".getBytes(), true, 0, EOM_CHAR);
                    if (!equals(responce, "BCOK\r\n"))
                    {
                        logger.warn("BTCS failed, responce: " + arrayToString(responce));
                        throwRestart();
                    }
                    lastSuccessMsg = "BCOK";
                    progressor.setProgress(cnt, "Starting SW Transfer...", 0);
                    logger.info("Starting SW Transfer...");
                    responce = proxy.talkToTerminal( "UCP2B1\r".getBytes(), true, 0, EOM_CHAR );
                    // Either of these replies ends the update without another pass. Only CP2U lets
                    // the transfer go on.
                    if( equals( responce, "CP2N\r\n" ) || equals( responce, "CP2F\r\n" ) )
                    {
                        progressor.setProgress(cnt, "UI-update not supported, aborting.", 0);
                        logger.info("UI-update not supported. responce: " + arrayToString(responce));
                        throw(new UnsupportedUpdateOperationException());
                    }
                    if (!equals(responce, "CP2U\r\n"))
                    {
                        logger.warn("UCP2-update-request failed. responce: " + arrayToString(responce));
                        throwRestart();
                    }
                    lastSuccessMsg = "CP2U";

                    int cp2data_ptr = 0;
                    // The data goes in frames of at most 128 bytes, with a shorter last frame. For
                    // example, 300 bytes are sent as 128, 128 and 44. The frame address is
                    // cp2data_ptr, so it has to fit in 24 bits.
                    while (cp2data_ptr < cp2data.length)
                    {
                        int frame_data_length = cp2data.length-cp2data_ptr;
                        int max_frame_size = 128;
                        if (frame_data_length > max_frame_size)
                            frame_data_length = max_frame_size;

                        progressor.setProgress(cnt, "Sending SW...", cp2data_ptr);

                        byte[] responce_ok = null;

                        boolean frame_ok = false;
                        int frame_trycount = SINGLE_FRAME_MAX_TRYCOUNT;
                        // Each frame is tried up to 10 times here. A frame that still fails
                        // restarts the whole pass from the reset step.
                        while( !frame_ok && frame_trycount > 0)
                        {
                            responce_ok = programOneBlock(proxy, cp2data, cp2data_ptr, frame_data_length, CP2_UPDATE_START_BYTE);
                            frame_ok = equals( responce_ok, "O" );
                            --frame_trycount;
                        }

                        if( !frame_ok )
                        {
                            logger.info("Data-frame did not go through, restarting");
                            throwRestart();
                        }
                        cp2data_ptr += frame_data_length;
                    }

                    responce = proxy.talkToTerminal("Q\r".getBytes(), true, 0, EOM_CHAR);

                    Thread.sleep(500); // Wait for the Q command to be processed
                    
                    progressor.setProgress( cnt, "SW Transfer completed, starting update", 0 );
                    logger.info("CP2Data SEND finished.");

                    responce = proxy.talkToTerminal("CHKCP2\r".getBytes(), true, 0, EOM_CHAR);

                    // From here on, failures call throwAbort instead of throwRestart. The update
                    // then ends with setDone(false) and no further pass.
                    if( !equals( responce, "O" ) )
                    {
                        progressor.setProgress( cnt, "Failed to start update procedure in Dental Unit.", 0 );
                        logger.warn("CHKCP2 failed. aborting. responce: " + arrayToString(responce));
                        throwAbort();
                    }
                    lastSuccessMsg = "CHKCP2";
                    logger.info( "Waiting for CP2 to update itself..." );
                    responce = proxy.talkToTerminal("TCP2B1\r".getBytes(), true, 0, EOM_CHAR);

                    boolean cp2_update_active = equals(responce, "CP2BUSY\r\n");
                    int progbar_maximum = progressor.getMaximum();
                    // This only marks activity, not real progress: the bar advances a twentieth of
                    // its maximum per reply and wraps to 0. For example, a maximum of 200000 moves
                    // in steps of 10000. A maximum below 20 gives a step of 0, so the bar stays at
                    // 0.
                    final int STEPSIZE = progbar_maximum / 20;
                    int progress_toupdate = 0;
                    // The loop polls while each reply is CP2BUSY. The first other reply ends it
                    // and must be CP2READY.
                    while( cp2_update_active )
                    {
                        responce = proxy.talkToTerminal(null, false, 0, EOM_CHAR);
                        logger.info( "CP2 updating... responce: " + arrayToString( responce ) );
                        progressor.setProgress( cnt, "GUI update in progress..", progress_toupdate );
                        progress_toupdate += STEPSIZE;
                        if( progress_toupdate >= progbar_maximum )
                            progress_toupdate = 0;
                        if( !equals(responce, "CP2BUSY\r\n") )
                            cp2_update_active = false;
                    }
                    logger.info( "CP2 update finished... responce: " + arrayToString( responce ) );
                    lastSuccessMsg = "TCP2B1";

                    boolean CP2_UPDATE_SUCCESS = equals( responce, "CP2READY\r\n" );
                    logger.info( "CP2 update finished, success = " + CP2_UPDATE_SUCCESS );
                    
                    if( !CP2_UPDATE_SUCCESS )
                    {
                        logger.warn( "CP2 failed to update itself, aborting update procedure" );
                        throwAbort();
                    }

                    progressor.setProgress( cnt, "GUI update finished.", 0 );

                    logger.info( "Waiting for cp2 to erase compact flash" );
                    Thread.sleep(1000); // Give CP2 time before starting the flash erase
                    progressor.setProgress( cnt, "Starting FLASH erase...", 0 );
                    responce = proxy.talkToTerminal("UCP2COMP\r".getBytes(), true, 0, EOM_CHAR);

                    boolean erase_active = equals( responce, "BUSY\r\n" );
                    while( erase_active )
                    {
                        progressor.setProgress( cnt, "Waiting for ERASE to complete... ", 0 );

                        responce = proxy.talkToTerminal( null, false, 0, EOM_CHAR );
                        logger.info( "CP2 erasing compact flash... responce: " + arrayToString( responce ) );
                        if( !equals( responce, "BUSY\r\n" ) )
                            erase_active = false;
                    }

                    if(!equals( responce, "EROK\r\n" ) )
                    {
                        throwAbort();
                    }
                    lastSuccessMsg = "EROK";
                    progressor.setProgress( cnt, "FLASH erase ok!", 0 );

                    // While CP2 programs the Compact flash, it reports with frames starting with
                    // the CP2 start byte. Polling continues while replies start with that byte,
                    // and the first reply that does not must be "O".
                    final byte FLASH_UPDATE_MSG_PREFIX = CP2_UPDATE_START_BYTE;

                    boolean compact_update_active = true;
                    progress_toupdate = 0;
                    while( compact_update_active )
                    {
                        responce = proxy.talkToTerminal( null, false, 0, EOM_CHAR );
                        logger.info( "CP2 updating compact flash... responce: " + arrayToString( responce ) );

                        progressor.setProgress( cnt, "Unit Programming FLASH...", progress_toupdate );
                        progress_toupdate += STEPSIZE;
                        if( progress_toupdate >= progbar_maximum )
                            progress_toupdate = 0;

                        // A null or empty reply also ends the loop, because firstByteEquals
                        // returns false for it.
                        if( !firstByteEquals( responce, FLASH_UPDATE_MSG_PREFIX ) )
                            compact_update_active = false;
                    }
                    logger.info( "Compact flash update finished... responce: " + arrayToString( responce ) );

                    if( !equals( responce, "O" ) )
                    {
                        progressor.setProgress( cnt, "Failed to update Compact Unit Flash.", 0 );
                        logger.warn( "UCP2COMP failed. responce: " + arrayToString( responce ) );
                        throwAbort();
                    }
                    else
                        logger.info( "Compact flash update finished successfully" );

                    progressor.setProgress( cnt, "Checking MAIN program...", 0 );
                    responce = proxy.talkToTerminal("CHKM\r".getBytes(),  true, 0, EOM_CHAR);
                    if (!equals(responce, "MCOK\r\n"))
                    {
                        throwAbort();
                    }
                    lastSuccessMsg = "MCOK";
                    progressor.setProgress( cnt, "Resetting unit...", 0 );
                    logger.info("Resetting unit...");
                    responce = proxy.talkToTerminal("RESE\r".getBytes(),  true, 0, EOM_CHAR);
                    if (!equals(responce, "REOK\r\n"))
                    {
                        throwAbort();
                    }
                    lastSuccessMsg = "RESE";
                    logger.info("Firmware update success");

                    long t1 = System.currentTimeMillis();
                    // The elapsed milliseconds are cut to tenths of a second. For example, 12345
                    // ms / 100 = 123, and / 10.0 gives "12.3 sec".
                    String time = ((t1-t0)/100/10.0) + " sec";
                    // An address of -1 leaves the progress bar where it was.
                    progressor.setProgress(cnt, "Firmware update OK in " + time + ". You may close the window!", -1);
                    progressor.setDone(true);
                    break;
                }
                catch(FirmwareUpdateCanceledException e)
                {
                    logger.info("Firmware update cancelled");
                    break;
                }
                catch ( UnsupportedUpdateOperationException uuo )
                {
                    logger.info( "Firmware update failed because of UnsupportedUpdateOperation. " );
                    progressor.setProgress( cnt, "Firmware update failed.  Try to restart Dental Unit.", -1 ); // Update not supported
                    progressor.setDone( false );
                    break;
                }
                catch ( AbortUpdateException abort )
                {
                    logger.warn( "Firmware update failed because of internal abort. " );
                    progressor.setProgress( cnt, "Firmware update failed. Try to restart Dental Unit.", -1 ); // Update failed because of internal abort.
                    progressor.setDone( false );
                    break;
                }
                catch(Exception e)
                {
                    proxy.talkToTerminal(null, true, 7680, 0);
                    // This counts failed passes: cnt reaches 6 on the sixth failure, which gives
                    // up.
                    cnt++;
                    if(cnt > 5)
                    {
                        logger.warn("Firmware update failed!", e);
                        progressor.setProgress(cnt, "Firmware Update FAILED!", -1);
                        progressor.setDone(false);
                        break;
                    }
                    logger.warn("Firmware update failed, trying again. last successful msg = " + lastSuccessMsg);
                }
            }
        }
        catch(Exception e)
        {
            logger.warn("Firmware update: Unknown exception! ", e );            
            progressor.setDone(false);
        }
        finally
        {
            try
            {
                proxy.exitTerminalMode();
            }
            catch(RemoteException e)
            {
                logger.warn( "Firmware update: Failed to exit terminal mode! ", e );
            }
        }
    }

    /**
     * Uses a serial proxy to go through the serial control port.
     * It locks the dental unit into terminal mode for the duration of the
     * firmware update.  Then it resets the dental unit and follows the boot
     * process to flash dental unit software.
     * NOTE: FOR COMPACT MAININ ONLY.
     *
     * @param  proxy    all serial comms goes via this proxy
     */
    private static void updateFromFlashImage(FirmwareUpdateProgressUpdater progressor, ProxyConnection proxy, byte[] flashImage)
    {
        try
        {
            logger.info("Starting Compact mainboard firmware-update");
            long t0 = System.currentTimeMillis();
            int cnt = 0;
            progressor.setProgress(cnt, "Entering terminal mode", 0);
            proxy.initTerminalMode();

            progressor.setProgress(cnt, "Preparing flash IMAGE", 0);
            while (true)
            {
                String lastSuccessMsg = "";
                try
                {
                    progressor.setProgress(cnt, "RESETing Dental Unit...", 0);
                    logger.info("RESETing Dental Unit...");
                    byte[] responce = proxy.talkToTerminal(
                            new byte[] { (byte)0xa7, 'R', 'E', 'S', 'E', 'T', 'A', 'U', 0 }, false, 9, 0); // RESETAU preceded by 0xa7 and terminated with a zero byte
                    progressor.setProgress(cnt, "RESET done, wait for dental unit BOOT...", 0);
                    logger.info("RESETAU done, wait for dental unit BOOT...");
                    responce = proxy.talkToTerminal(null, false, 0, EOM_CHAR);
                    if (!equals(responce, "BOOT\r\n"))
                    {
                        logger.warn("BOOT failed, responce: " + arrayToString(responce));
                        throwRestart();
                    }
                    lastSuccessMsg = "BOOT";
                    progressor.setProgress(cnt, "Entering BOOT mode...", 0);
                    responce = proxy.talkToTerminal("BTCS".getBytes(), true, 0, EOM_CHAR);
                    if (!equals(responce, "BCOK\r\n"))
                    {
                        throwRestart();
                    }
                    lastSuccessMsg = "BCOK";
                    progressor.setProgress(cnt, "Checking BOOT program...", 0);
                    // CHKB also answers BCOK when the check passes.
                    responce = proxy.talkToTerminal("CHKB\r".getBytes(), true, 0, EOM_CHAR);
                    if (!equals(responce, "BCOK\r\n"))
                    {
                        progressor.setProgress(cnt, "BOOT program checkum error! Change the software chip!", 0);
                        throwRestart();
                    }
                    lastSuccessMsg = "BCOK";
                    progressor.setProgress(cnt, "Starting FLASH erase...", 0);
                    responce = proxy.talkToTerminal("ERAS\r".getBytes(), true, 0, EOM_CHAR);
                    // The ERAS reply and the first five polls must all be BUSY, and the sixth poll
                    // must answer EROK. Any other sequence restarts the pass from the reset step.
                    for (int t = 6; t > 0; t--)
                    {
                        if (!equals(responce, "BUSY\r\n"))
                        {
                            throwRestart();
                        }
                        progressor.setProgress(cnt, "Waiting for ERASE to complete... " + t, 0);
                        responce = proxy.talkToTerminal(null, true, 0, EOM_CHAR);
                    }
                    if (!equals(responce, "EROK\r\n"))
                    {
                        throwRestart();
                    }
                    lastSuccessMsg = "EROK";
                    progressor.setProgress(cnt, "FLASH erase ok!", 0);

                    int offs = 0;
                    // The image is sent in 128-byte frames. 384 kB is exactly 3072 frames, so the
                    // last frame never reads past the end of the image. Frame replies are only
                    // logged; the CHKM step after the loop is the check on the written program.
                    while (offs < flashImage.length)
                    {
                        progressor.setProgress(cnt, "Programming FLASH...", offs);
                        programOneBlock(proxy, flashImage, offs, 128, COMPACT_MAIN_UPDATE_START_BYTE);
                        offs += 128;
                    }

                    progressor.setProgress(cnt, "Checking MAIN program...", 0);
                    responce = proxy.talkToTerminal("CHKM\r".getBytes(),  true, 0, EOM_CHAR);
                    if (!equals(responce, "MCOK\r\n"))
                    {
                        throwRestart();
                    }
                    lastSuccessMsg = "MCOK";

                    progressor.setProgress(cnt, "Starting MAIN program...", 0);
                    responce = proxy.talkToTerminal("CONT\r".getBytes(), true, 0, EOM_CHAR);
                    if (!equals(responce, "COOK\r\n"))
                    {
                        throwRestart();
                    }
                    lastSuccessMsg = "COOK";

                    logger.info("Firmware update success");

                    long t1 = System.currentTimeMillis();
                    String time = ((t1-t0)/100/10.0) + " sec";
                    progressor.setProgress(cnt, "Firmware Update OK in " + time + ". You may close the window!", -1);
                    progressor.setDone(true);
                    break;
                }
                catch(FirmwareUpdateCanceledException e)
                {
                    logger.info("Firmware update cancelled");
                    break;
                }
                catch ( UnsupportedUpdateOperationException uuo )
                {
                    // Update not supported.
                    progressor.setDone( true );
                    break;
                }
                catch( Exception e )
                {
                    proxy.talkToTerminal(null, true, 7680, 0);
                    cnt++;
                    if(cnt > 5)
                    {
                        logger.warn("Firmware update failed!",e);
                        progressor.setProgress(cnt, "Firmware Update FAILED!", -1);
                        progressor.setDone(false);
                        break;
                    }
                    logger.warn("Firmware update failed, trying again. last successful msg = " + lastSuccessMsg);
                }
            }
        }
        catch(Exception e)
        {
            logger.warn("Firmware update: Unknown exception! ", e);
            progressor.setDone(false);
        }
        finally
        {
            try
            {
                proxy.exitTerminalMode();
            }
            catch(RemoteException e)
            {
                logger.warn("Firmware update: Failed to exit terminal mode! ", e);
            }
        }
    }

    /**
     * Enters terminal mode, sends the update package from the input stream
     * to the dental unit and exits terminal mode.
     *
     * @param   progressor  monitor object to report progress
     * @param   proxy       all serial comms goes via this proxy
     * @param   input       input stream for reading the data
     */
    private static void sendFirmwareUpdatePackage( FirmwareUpdateProgressUpdater progressor,
                                                   ProxyConnection proxy,
                                                   BufferedInputStream input )
    {
        int cnt = 0;
        try
        {
            long t0 = System.currentTimeMillis();

            // The package is sent in chunks of up to 64 kB.
            final int BUF_SIZE = 64 * 1024;
            byte[] data = new byte[ BUF_SIZE ];

            int sentDataSize = 0;

            progressor.setProgress( cnt, "Entering terminal mode", 0 );
            proxy.initTerminalMode();

            // Send header
            byte[] responce = proxy.talkToTerminal(
                    new byte[] { 'U', 'P', 'D', 'A', 'T', 'E', ':', 'S', 'T', 'A', 'R', 'T', 0 }, false, 13, 0 );
            // The reply must echo the header, including its zero byte.
            if( !equals( responce, "UPDATE:START\0" ) )
                throwRestart();

            // Send the package size
            byte[] dataSize = Integer.toString( input.available() ).getBytes();
            responce = proxy.talkToTerminal( dataSize, false, 2, 0 );
            if( !equals( responce, "OK" ) )
                throwRestart();

            // The last chunk gets a buffer of its exact size, so only valid bytes are sent. For
            // example, 150000 bytes go as 65536, 65536 and 18928.
            int bytesRead = BUF_SIZE;
            while( input.available() > 0 )
            {
                try
                {
                    if( input.available() < bytesRead )
                    {
                        bytesRead = input.available();
                        data = new byte[ bytesRead ];
                    }

                    input.read( data, 0, bytesRead );
                    responce = proxy.talkToTerminal( data, false, 0, 0 );
                    sentDataSize += bytesRead;                    
                    progressor.setProgress( cnt, "Sending update package...", sentDataSize );
                }
                catch(FirmwareUpdateCanceledException e)
                {
                    logger.warn("Firmware update cancelled");
                    break;
                }
           }

            // After all the data, the unit must answer OK before the footer is sent.
            responce = proxy.talkToTerminal(null, false, 2, 0);
            if( !equals( responce, "OK" ) )
                throwRestart();

            // Send footer
            responce = proxy.talkToTerminal(
                        new byte[] {'U', 'P', 'D', 'A', 'T', 'E', ':', 'E', 'N', 'D', 0}, false, 11, 0 );
            if( !equals( responce, "UPDATE:END\0" ) )
                throwRestart();

            long t1 = System.currentTimeMillis();
            String time = ((t1-t0)/100/10.0) + " sec";
            progressor.setProgress( cnt, "Firmware downloaded OK in " + time + ". You may close the window!", -1 );
            progressor.setDone( true );
        }
        catch( Exception e )
        {
            logger.warn( "Firmware update failed!", e );
            try
            {
                // setProgress can throw on cancel after it has stored the phase. It is caught so
                // that setDone still runs.
                progressor.setProgress(cnt, "Firmware Update FAILED!", -1);
            }
            catch( FirmwareUpdateCanceledException fuce )
            {
                logger.debug(fuce.toString(), fuce);
            }
            progressor.setDone( false );
        }
        finally
        {
            try
            {
                proxy.exitTerminalMode();
            }
            catch(RemoteException e)
            {
                logger.warn( "Firmware update: Failed to exit terminal mode! ", e );
            }
        }
    }

    /**
     * Reads all the bytes from the inputstream to a byte array.
     * Warning: too large amount of bytes might lead to OutOfMemoryError
     *
     * @param   input   input stream for reading the data
     * @return  byte[]  the bytes read
     */
    private static synchronized byte[] readBytesFromStream(BufferedInputStream input) throws IOException
    {
        // The array is rebuilt and all earlier data copied on every chunk. An empty stream gives
        // an empty array, never null.
        int totalBytesRead = 0;
        int bytesRead;
        final int BUF_SIZE = 64 * 1024;
        byte[] dataBuffer = new byte[ 0 ];
        byte[] readBuffer = new byte[ BUF_SIZE ];

        long t0 = System.currentTimeMillis();
        while( ( bytesRead = input.read( readBuffer, 0, BUF_SIZE ) ) > -1 )
        {
            totalBytesRead += bytesRead;
            byte[] temp = new byte[ totalBytesRead ];
            System.arraycopy( dataBuffer, 0, temp, 0, dataBuffer.length );
            System.arraycopy( readBuffer, 0, temp, dataBuffer.length, bytesRead );
            dataBuffer = temp;
        }
        long elapsed = System.currentTimeMillis() - t0;
        logger.info( "firmware read finished in ms : " + elapsed );

        return dataBuffer;
    }

    /**
     * Create a flash image from firmware package data.
     * This method processes the S2 lines in the data creating
     * a flash image of the firmware that it can burn into the
     * compact flash.
     *
     * @param  origData         the file as bytes
     * @param  mainFlashOffset  where starts the main program flash image part of the data
     * @param  mainFlashLength  the length of the main program flash image part of the data
     * @return byte[]  a flash image in binary format or null
     *                 if something goes wrong when creating the image.
     */
    private static synchronized byte[] createFlashImage(byte[] origData, int mainFlashOffset, int mainFlashLength)
    {
        // Unwritten bytes stay 0xFF, the value erased flash reads as, so gaps between records need
        // no data.
        byte[] flashImage = new byte[ COMPACT_FLASH_SIZE ];
        try
        {
            // Clean flash image and read the file to flash image
            for (int i = 0; i < flashImage.length; i++)
                flashImage[i] = (byte)0xff;

            int FLASH_DATA_END = mainFlashOffset + mainFlashLength;
            int addr = mainFlashOffset;
            // The range [offset, offset + length) is split into lines at '\n'. A trailing '\r'
            // stays in the line but is never read, since records are parsed at fixed positions.
            while( addr < FLASH_DATA_END )
            {
                int linefeedAddr = findNextCharPos((byte)EOM_CHAR, addr, origData);
                // A last line with no '\n' inside the range is skipped, and the image built so far
                // is returned. A '\n' exactly at the end of the range is still accepted.
                if( linefeedAddr < 0 || linefeedAddr > FLASH_DATA_END )
                    return flashImage;
                int lineLength = linefeedAddr - addr;
                byte[] line = new byte[ lineLength ];
                System.arraycopy( origData, addr, line, 0, line.length );
                String strLine = new String( line );
                processOneLine(flashImage, strLine);
                addr = linefeedAddr + 1;
            }
        }
        catch (Exception ex)
        {
            logger.warn("PlanmecaCompactUnitFirmwareUpdater: create flash image failed! ", ex);
            flashImage = null; // No flash image means no update
        }
        return flashImage;
    }

    /**
     * Converts the byte array into a readable string
     */
    private static String arrayToString(byte[] arr)
    {
        StringBuffer buf = new StringBuffer();
        for( int j = 0; j < arr.length; j++ )
        {
            // Each byte becomes two uppercase hex digits followed by "x;"; for example, {0x4F,
            // 0x0D} gives "4Fx;0Dx;".
            int data = arr[j];
            data = data & 0x00ff;
            String hex = Integer.toHexString( data ).toUpperCase();
            while( hex.length() < 2 )
                hex = "0"+hex;
            buf.append( hex );
            buf.append( "x;" );
        }
        return buf.toString();
    }

    /**
     * Finds the next position of terminator character in a byte array starting from given index.
     * Returns the index of terminator char or -1 if not found.
     */
    private static int findNextCharPos(byte charToFind, int startPos, byte[] sourceData)
    {
        // A start position at or past the end returns -1.
        for( int j = startPos; j < sourceData.length; ++j )
            if( sourceData[ j ] == charToFind )
                return j;
        return -1;
    }

    /**
     * Inner class for parsing mainboard flash offset and length from cp2 firmware package header.
     */
    static class CP2Header
    {
        private int m_compactOffset = -1;
        private int m_compactLength = -1;

        /**
         * Parsing parameters from the header of cp2 firmware package.
         * <p>
         * Bytes 4-5 hold the header length (low byte first).  From offset 9
         * onwards the header contains null-terminated strings.
         * <p>
         * The 12th string is the offset of the compact main board program in
         * the package, as a hex number optionally starting with 0x.
         * <p>
         * The 13th string is the length of the compact main board program
         * as a decimal number.
         * @param data the cp2 firmware package
         * @return true if the parsing was successful and the data in the
         * package is therefore valid
         */
        public boolean readHeader( byte[] data )
        {
            boolean success = false;

            try
            {
                // NOTE: this is int, but defined in 2 bytes (convert from signed to unsigned with & 0xff)
                int headerLength = ( ( data[ 5 ] & 0xff ) << 8 ) + ( data[ 4 ] & 0xff );

                int addr = 9; // Parameter strings start at offset 9
                int paramCount = 0;
                byte PARAM_SEPARATOR_CHAR = 0;
                // Strings are counted from 1, and only the 12th and 13th are kept. Parsing stops
                // when a string's terminator lies past the header end.
                while( addr < headerLength )
                {
                    int newAddr = findNextCharPos(PARAM_SEPARATOR_CHAR, addr, data);
                    if( newAddr < 0 || newAddr > headerLength )
                        break;
                    paramCount++;
                    if( paramCount == 12 || paramCount == 13 )
                    {
                        int paramLength = newAddr - addr;
                        byte[] param = new byte[ paramLength ];
                        System.arraycopy( data, addr, param, 0, param.length );
                        String strParam = new String( param );

                        if( paramCount == 12 )
                        {
                            if( strParam.toLowerCase().startsWith( "0x" ) )
                                strParam = strParam.substring( 2 ); // Decode hex string
                            try
                            {
                                // For example, "0x1A00" becomes "1A00", which is 6656.
                                m_compactOffset = Integer.parseInt( strParam, 16 );
                            }
                            catch( NumberFormatException ex )
                            {
                                logger.debug(ex);
                            }
                        }
                        else if( paramCount == 13 )
                        {
                            try
                            {
                                m_compactLength = Integer.parseInt(strParam) ;
                            }
                            catch( NumberFormatException ex )
                            {
                                logger.debug(ex);
                            }
                        }
                    }
                    addr = newAddr + 1;
                } // while parsing the header

                // Both values must have parsed. A length of 0 still counts as success here, but
                // the caller then builds no image.
                if( m_compactOffset >= 0 && m_compactLength >= 0 )
                    success = true;
            }
            catch(Exception e)
            {
                logger.warn("PlanmecaCompactUnitFirmwareUpdater: CP2Header error, data length : " + data.length);
            }
            return success;
        }

        /**
         * Gets the compact flash offset from the header.
         * This method must be called after readHeader.
         * @return the mainboard flash offset. -1 means undefined.
         */
        public int getCompactFlashOffset()
        {
            return m_compactOffset;
        }

        /**
         * Gets the compact flash length from the header.
         * This method must be called after readHeader.
         * @return the mainboard flash length. -1 means undefined.
         */
        public int getCompactFlashLength()
        {
            return m_compactLength;
        }
    }

    /**
     * Verifies the that the update file is a firmware update package and returns the supported format.
     * @param input the stream containing the firmware
     * @return The compatibility of the format
     */
    public static FirmwareCompatibility getFirmwareCompatibility(BufferedInputStream input)
    {
        FirmwareCompatibility compatibility = FirmwareCompatibility.NOT_COMPATIBLE;
        int bytesRead;
        final int BUF_SIZE = 3;
        byte[] readBuffer = new byte[ BUF_SIZE ];

        try
        {
            // Only the first three bytes decide: "CP2" marks a CP2 package, and "S2" an S-record
            // file, whatever the third byte is.
            bytesRead = input.read(readBuffer, 0, BUF_SIZE); // Record of 3
            if( bytesRead == BUF_SIZE )
            {
                if( readBuffer[0] == 'C' && readBuffer[1] == 'P' && readBuffer[2] == '2' )
                {
                    compatibility = FirmwareCompatibility.CP2_AND_COMPACT_FLASH;
                }
                else if( readBuffer[0] == 'S' && readBuffer[1] == '2' )
                {
                    compatibility = FirmwareCompatibility.COMPACT_FLASH;
                }
                else
                {
                    compatibility = FirmwareCompatibility.NOT_COMPATIBLE;
                }
            }

            // Otherwise the stream is rewound to the caller's mark and read up to a zero byte or
            // end of stream. (char) -1 is 0xFFFF, which is how end of stream is recognized after
            // the cast.
            if( compatibility == FirmwareCompatibility.NOT_COMPATIBLE )
            {
                // smells like CP3
                input.reset();
                char tmp = (char) input.read();
                String name = "";
                while(tmp != 0 && tmp != (char) -1)
                {
                    name += tmp;
                    tmp = (char) input.read();
                }

                if(name.equals("NAME:miu"))
                {
                    compatibility = FirmwareCompatibility.COMPACT_FL4_AND_CP3;
                }
            }
        }
        catch( IOException ex )
        {
            logger.debug(ex.toString(), ex);
        }
        return compatibility;
    }

    /**
     * Updates the dental unit firmware.
     * The method starts the firmware update thread and returns immediately.
     *
     * @param  proxy          the proxy through which all serial port I/O is done.
     * @param  firmwareFile   the file containing the firmware
     * @param  listener       the status listener object
     * @param  cp2present     true if cp2-gui exists
     * @throws IOException
     */
    public static void updateUnitFirmware(final ProxyConnection proxy, File firmwareFile, FirmwareUpdateListener listener, boolean cp2present) throws IOException
    {
        FileInputStream fileStream = new FileInputStream( firmwareFile );
        final BufferedInputStream input = new BufferedInputStream( fileStream );
        // The mark lets format detection read ahead. The reset below rewinds the stream, so the
        // package is read or sent from its first byte.
        input.mark(128);

        final FirmwareCompatibility compatibility = getFirmwareCompatibility(input);

        input.reset();
        if(compatibility == FirmwareCompatibility.NOT_COMPATIBLE)
        {
            input.close();
            throw new IOException("Not a firmware file: " + firmwareFile);
        }
        // On this path the worker thread owns the stream and closes it after sending.
        if(compatibility == FirmwareCompatibility.COMPACT_FL4_AND_CP3)
        {
            // Whole file is transfered with usb bulks
            int progBarMax = input.available();
            final FirmwareUpdateProgressUpdater progressor = new FirmwareUpdateProgressUpdater(listener, progBarMax);
            Thread updatethread = new Thread(null, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendFirmwareUpdatePackage( progressor, proxy, input );
                        try
                        {
                            input.close();
                        }
                        catch( IOException e )
                        {
                            logger.info( "Couldn't close firmware input stream." );
                        }
                    }
                }, "PMUAPIupdateFromUSB");
                updatethread.start();
        }
        else
        {
            // Compact software or CP2 package
            byte[] data = readBytesFromStream( input );
            try
            {
                input.close();
            }
            catch( IOException e )
            {
                logger.info( "Couldn't close firmware input stream." );
            }

            boolean isNewFormat = false;
            if( data != null && data.length >= 3 && data[  0 ] == 'C' && data[  1 ] == 'P' && data[  2 ] == '2' )
                isNewFormat = true;

            byte[] flash = null;
            int progBarMax = 1;
            if( isNewFormat )
            {
                CP2Header header = new CP2Header();
                boolean success = header.readHeader(data);
                if( success )
                {
                    int length = header.getCompactFlashLength();
                    // A length of 0 builds no image, so flash stays null.
                    if( length > 0 )
                        flash = createFlashImage( data, header.getCompactFlashOffset(), length ); // Must create flash image from the cp2image file using the header
                }
            }
            else
            {
                if( data != null )
                    flash = createFlashImage( data, 0,data.length ); // No header, create the flashImage from the whole package
            }

            boolean updateCP2 = false;
            // With a CP2 unit the whole package goes to CP2, and the flash image built above is
            // used only on the Compact-only path.
            if( isNewFormat && cp2present )
            {
                updateCP2 = true; // CP2 followed by Compact M update
                if( data != null )
                    progBarMax = data.length;
            }
            else
            {
                updateCP2 = false; // Compact M
                if( flash != null )
                    progBarMax = flash.length;
                else
                    throw new IOException("No flash image in " + firmwareFile);
            }

            final FirmwareUpdateProgressUpdater progressor = new FirmwareUpdateProgressUpdater( listener, progBarMax );

            final byte[] flashImage = flash;
            // cp2data is non-null only for a CP2 package on a unit with CP2 present. That alone
            // picks the update path below.
            final byte[] cp2data = updateCP2 ? data : null;

            Thread updatethread = new Thread( null, new Runnable()
            {
                public void run()
                {
                    // Both paths run on their own thread; results reach the caller only through
                    // the listener.
                    if( cp2data != null )
                        updateToCP2( progressor, proxy, cp2data ); // Update CP2 (and compact M)
                    else
                        updateFromFlashImage( progressor, proxy, flashImage ); // Update Compact M only
                }
            }, "PMUAPIupdateFromFlashImage" );
            updatethread.start();
        }
    }
}
