package mivolin;

import static fenririo.SovereignMsg.*;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import garrerex.GARREREX;

import fenririo.Msg;
import fenririo.MsgFactory;

public class DebugSovereign {
    private static final Logger logger = Logger.getLogger(DebugSovereign.class);
    ServerSocket m_serverSocket = null;
    /**
     * Replaced by listenport=, or by a value in 5000..5999 with -randomport; the server socket is
     * bound to it lazily on the first accept.
     */
    private int m_listenPort = GARREREX.DEFAULT_IP_PORT; // port where we listen for incoming connections
    private int m_connectToPort = GARREREX.DEFAULT_AUTOCONNECT_IP_PORT; // port where we try to connect to
    private String m_connectToHost = "localhost"; // host where we try to connect to    
    
    /**
     * One playback line split at its first '>' into a numeric timestamp and a payload; for example
     * "1500>event.x" gives 1500 and "event.x".
     */
    static class Message {
        long m_timeStamp = 0;
        String m_msg = null;
        /**
         * Static, so it is set once per process by the first line that parses, and every
         * connection's playback is timed relative to it.
         */
        static long m_firstTimeStamp = -1; // assumption is that this is the first msg timestamp sent to this class
        private Message() {}
        /**
         * Returns null for a line without '>' or with a non-numeric prefix, so readInputData can
         * drop such lines without stopping.
         */
        public static Message parse(String input) {
            Message msg = null;
            try {
                int index = input.indexOf(">");
                if (index > -1) {
                    msg = new Message();
                    String timestamp = input.substring(0, index);
                    msg.m_timeStamp = Long.parseLong(timestamp);
                    if (m_firstTimeStamp < 0) {
                        // Set before the payload is cut, but only after the timestamp parsed, so a
                        // bad line never becomes the reference point.
                        m_firstTimeStamp = msg.m_timeStamp;
                    }
                    msg.m_msg = input.substring(index + 1);
                }
            }
            catch (Exception ex) {
                msg = null;
            }
            return msg;
        }
        public static long getFirstTimestamp() { return m_firstTimeStamp; }
    }
    
    // this tells which errors should be send at what rate
    class SendConfig {
        public static final int NONE = 0;
        public static final int LOW = 1;
        public static final int NORMAL = 2;
        public static final int HIGH = 3;
        
        public int errors = NORMAL;
        public int miscMsgs = LOW;
    }
    
    /**
     * Default unit name; it is used in the log file name and in the generated configuration reply.
     */
    String m_unitName = "Suvi";
    
    /**
     * Options are matched case-insensitively by prefix, and each substring offset equals its
     * prefix length ("listenport=" is 11 characters). A later duplicate overrides an earlier one,
     * and a malformed number keeps the previous value.
     */
    public DebugSovereign(String[] args) { 
        boolean randomizeName = false;
        boolean randomizePort = false;
        boolean addPortToName = false;
        
        SendConfig config = new SendConfig();
        String dataFilePath = null;
        
        for (String arg : args) {
            if (arg.toLowerCase().startsWith("name=")) m_unitName = arg.substring(5);
            else if (arg.toLowerCase().startsWith("-portname")) {
                addPortToName = true;
            }
            else if (arg.toLowerCase().startsWith("-randomname")) randomizeName = true;
            else if (arg.toLowerCase().startsWith("-randomport")) randomizePort = true;
            else if (arg.toLowerCase().startsWith("listenport=")) {
                try {
                    m_listenPort = Integer.parseInt(arg.substring(11));
                }
                catch (NumberFormatException ex) {}
            }
            else if (arg.toLowerCase().startsWith("autoconnhost=")) {
                m_connectToHost = arg.substring(13);
            }
            else if (arg.toLowerCase().startsWith("autoconnport=")) {
                try {
                    m_connectToPort = Integer.parseInt(arg.substring(13));
                }
                catch (NumberFormatException ex) {}                
            }
            else if (arg.toLowerCase().startsWith("errlevel=")) {
                try {
                    config.errors = Integer.parseInt(arg.substring(9));
                }
                catch (NumberFormatException ex) {}                
            }
            else if (arg.toLowerCase().startsWith("msglevel=")) {
                try {
                    config.miscMsgs = Integer.parseInt(arg.substring(9));
                }
                catch (NumberFormatException ex) {}                
            }
            else if (arg.toLowerCase().startsWith("playback=")) {
                dataFilePath = arg.substring(9);
            }            
        }
        // Suffixes are applied in this order, so -portname sees the final port; name=Unit
        // -randomport -portname gives a name like Unit_<millis-free>_5xxx only when -randomname is
        // also set, otherwise Unit_5xxx.
        if (randomizeName) m_unitName = m_unitName + "_" + System.currentTimeMillis();
        if (randomizePort) {
            Random rand = new Random(System.currentTimeMillis());
            // nextInt(1000) yields 0..999, so the port falls in 5000..5999.
            m_listenPort = rand.nextInt(1000) + 5000;
        }
        if (addPortToName) m_unitName = m_unitName + "_" + m_listenPort;
        // readInputData never returns null; an absent or unreadable file gives an empty list,
        // which selects generated messages below.
        final ArrayList<Message> msgList = readInputData(dataFilePath);
        
        // Must run before the banner so that those lines go to the unit-specific log file.
        openLog();
        logger.info("-- Sovereign simulator ------------------------");
        logger.info("| unit name: " + m_unitName);
        logger.info("| listening connections into port: " + m_listenPort);
        logger.info("| starting autoconnection attempts into : " + m_connectToHost+":"+m_connectToPort);
        if (msgList != null && msgList.size() > 0) {
            logger.info("| sending msgs read from file : " + dataFilePath);
        }
        else {
            logger.info("| send errmsgs with level : " + config.errors);
            logger.info("| send misc msgs with level : " + config.miscMsgs);
        }
        // The anonymous Runnable can only capture a final local, hence the copy; the same reason
        // applies to msgList.
        final SendConfig conf = config;
        Thread t2 = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // The 5000 ms accept timeout makes the call return null regularly, so this
                        // loop keeps polling without blocking forever.
                        Socket socket = acceptConnection(m_listenPort, 5000);
                        if (socket != null) {
                            logger.info("someone connected here, starting heartbeat");
                            new DebugConnection(socket, conf, msgList);
                        }
                    }
                    catch (BindException ex) {
                        logger.fatal("Port "+ m_listenPort+" already in use! exiting application.");
                        // A port conflict ends the whole process, including the outgoing
                        // connection thread.
                        exit();
                    }
                }
            }
        });
        t2.start();    
        startAutoConnectThread();
    }

    /**
     * Each started thread lives until one attempt succeeds; it is started here and again from a
     * reader loop whose peer had asked for autoconnection.
     */
    private void startAutoConnectThread() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean success = false;
                while (!success) {
                    // The one-second pause before every attempt, plus the extra 500 ms on a
                    // refused connection, spaces refused attempts about 1.5 s apart.
                    try { Thread.sleep(1000);} catch (InterruptedException ex) {}
                    success = autoConnect();
                }
            }
        });
        t.start();
    }
    
    private static void exit() {
        System.exit(0);
    }    
    
    private void openLog() {
        // Relies on log4j having been configured with a FileAppender of this name; the configured
        // file path gets the unit name as a prefix and is reopened by activateOptions.
        FileAppender appender = (FileAppender)logger.getAppender("DynamicGARREREXLogFileAppender");
        appender.setFile(m_unitName+ "_" +appender.getFile());
        appender.activateOptions();
    }
    
    private static ArrayList<Message> readInputData(String dataFile) {
        ArrayList<Message> inputData = new ArrayList<Message>();
        try {
            if (dataFile != null) {
                FileReader reader = new FileReader(new File(dataFile));
                BufferedReader buf = new BufferedReader(reader);
                String line = null;
                while ((line = buf.readLine()) != null) {
                    // Lines that Message.parse rejects are skipped; the others keep file order,
                    // which playback relies on.
                    Message msg = Message.parse(line);
                    if (msg != null) inputData.add(msg);
                }
                buf.close();
            }
        }
        catch (IOException ex) {
            // The partly filled list is still returned, so lines read before the failure are
            // replayed.
            logger.info("DebugSovereign: failed to read data from inputfile: " + dataFile, ex);
        }
        return inputData;
    }

    /**
     * Returns true only after the connection string was written and flushed; the outgoing socket
     * carries just that one line and is closed again.
     */
    private boolean autoConnect() {
        boolean success = false;
        try {
            logger.info("connecting to: "+m_connectToHost+":"+m_connectToPort);
            Socket socket = new Socket();            
            // The 10 s connect timeout bounds how long one attempt can block the retry loop.
            socket.connect(new InetSocketAddress(m_connectToHost,m_connectToPort), 10*1000);
            logger.info("sending connection string: "+MsgFactory.getConnectionString("localhost", m_listenPort));
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            // The string advertises "localhost" with the listening port, not the host connected
            // to.
            out.println(MsgFactory.getConnectionString("localhost", m_listenPort));
            out.flush();
            logger.info("autoconnection string sent, stopping autoconnection attempts");
            success = true;
            try {
                socket.close();
            }
            catch (IOException ex) {
                logger.warn("autoConnect: failed to close autoconnect socket");
            }
        }
        catch (ConnectException ex) {
            try { Thread.sleep(500); } catch (InterruptedException ex2) {}
        }
        catch (IOException ex) {
            logger.debug(ex.toString(), ex);
        }
        return success;
    }
    
    /**
     * Creates the server socket once and reuses it. The timeout is reapplied on every call. A
     * timeout or other I/O error yields null, while a bind failure is rethrown so that the caller
     * can exit.
     */
    public Socket acceptConnection(int port, int timeout) throws BindException {
        Socket sock = null;
        try {
            if (m_serverSocket == null) {
                m_serverSocket = new ServerSocket(port);
            }
            m_serverSocket.setSoTimeout(timeout);
            sock = m_serverSocket.accept();
        }
        catch (BindException be) {
            throw be;
        }
        catch (SocketTimeoutException te) {
            sock = null;
        }
        catch (IOException e) {
            logger.debug(e.toString(), e);
            sock = null;
        }
        return sock;
    }
    
    /**
     * Holds one peer socket used by three threads: the reader, the sender and, through
     * sendConfiguration, the reader again. closeSocket nulls m_socket, after which sendRequest
     * writes nothing.
     */
    class DebugConnection {
        Socket m_socket = null;
        private BufferedReader m_reader = null;
        private static final long HEARTBEAT_INTERVAL = 2000;
        /**
         * The three timers start at construction, so the first heartbeat, error and misc message
         * each wait one full interval.
         */
        private long m_lastHeartbeat = System.currentTimeMillis();
        private long m_lastErrMsg = System.currentTimeMillis();
        private long m_lastMiscMsg = System.currentTimeMillis();
        SendConfig m_sendConfig;
        private boolean m_isAutoconnection = false;
        private ArrayList<Message> m_msgList;
        private ArrayList<Message> m_configReplyList;
        private int m_msgIndex = 0;
        /**
         * Wall-clock time at which the current playback pass began; reset on every wrap.
         */
        private long m_realTimestampForFirstMsg = System.currentTimeMillis();
        
        public DebugConnection(Socket socket, SendConfig sendConf, ArrayList<Message> msgList) {
            m_socket = socket;
            m_sendConfig = sendConf;
            m_msgList = msgList;
            // Computed from the full list, so "rep." lines are still replayed by the playback loop
            // as well as sent as configuration replies.
            m_configReplyList = extractConfigReply(msgList);
            startReaderLoop();
            if (m_msgList != null && m_msgList.size() > 0) {
                startReadMsgLoop();
            }
            else startGeneratedMsgLoop();
        }
        
        /**
         * Keeps lines whose payload starts with "rep.", in file order; returns null when none
         * exist, so sendConfiguration falls back to a generated configuration.
         */
        private ArrayList<Message> extractConfigReply(ArrayList<Message> msgList) {
            if (msgList == null) return null;
            ArrayList<Message> reply = new ArrayList<Message>();
            for (Message msg : msgList) {
                if (msg.m_msg != null && msg.m_msg.startsWith("rep.")) reply.add(msg);
            }
            if (reply.size() == 0) reply = null;
            return reply;
        }
        
        /**
         * True once at least limit ms have passed; last=1000, now=3000, limit=2000 gives true.
         */
        private boolean isTime(long lastTimeStamp, long limit) {
            boolean isTime = false;
            if (System.currentTimeMillis()-lastTimeStamp>=limit) isTime = true;
            return isTime;
        }
        
        /**
         * A line is due when the real time elapsed since the pass began reaches its timestamp
         * minus the first file timestamp; with a first timestamp of 1000, a line stamped 3500 goes
         * out 2500 ms into each pass.
         */
        private void startReadMsgLoop() {
            m_msgIndex = 0;
            final long startTime = Message.getFirstTimestamp();
            m_realTimestampForFirstMsg = System.currentTimeMillis();
                        
            Thread t = new Thread(new Runnable() {                
                public void run() {
                    try {
                        while (true) {
                            try {Thread.sleep(50);} catch (InterruptedException e) {}
                        
                            boolean keepSending = true;
                            // Sends every line that is already due in one wake-up, so lines
                            // stamped close together are not each delayed by the 50 ms poll.
                            while (keepSending) {
                                Message msg = m_msgList.get(m_msgIndex);
                                if (msg == null) {
                                    logger.error("internal error, no msg to send!? aborting.");
                                    return;
                                }
                                long timeFromFirstMsg = msg.m_timeStamp - startTime;                                
                                if (isTime(m_realTimestampForFirstMsg,timeFromFirstMsg)) {
                                    sendRequest(msg.m_msg, true);
                                    m_msgIndex++;
                                    keepSending = true;
                                }
                                else keepSending = false;
                                
                                // After the last line the index and the pass start reset, so the
                                // file replays from the top with the same relative timing.
                                if (m_msgIndex >= m_msgList.size()) {
                                    m_msgIndex = 0;
                                    m_realTimestampForFirstMsg = System.currentTimeMillis();
                                    keepSending = false;
                                    logger.info("msgs all sent, reverting to the start.");
                                }
                            }
                        }
                    }
                    catch (IOException e) {logger.debug(e.toString(), e);}
                    finally {
                        closeSocket();
                    }
                }
            });
            t.start();

        }

        /**
         * Polls every 50 ms, so the effective intervals run up to about 50 ms past the configured
         * ones.
         */
        private void startGeneratedMsgLoop() {
            Thread t = new Thread(new Runnable() {                
                public void run() {
                    try {
                        while (true) {
                            try {Thread.sleep(50);} catch (InterruptedException e) {}
                        
                            // heartbeats 
                            if (isTime(m_lastHeartbeat,HEARTBEAT_INTERVAL)) {
                                // Restamped before sending, so the next heartbeat is measured from
                                // this one, about 2000 ms apart.
                                m_lastHeartbeat = System.currentTimeMillis();
                                sendRequest(EVENT_HEARTBEAT, true);
                            }

                            // sending error msgs
                            sendErrorsIfNecessery();
                            // Errors are checked before misc messages on every tick, so when both
                            // are due the fault line is sent first.
                            sendMiscMsgsIfNecessery();
                        }
                    }
                    catch (IOException e) {logger.debug(e.toString(), e);}
                    finally {
                        closeSocket();
                    }
                }
            });
            t.start();

        }
        
        /**
         * Maps the level to an interval: LOW 60 s, NORMAL 15 s, HIGH 3 s. NONE or any other number
         * sends nothing.
         */
        private void sendErrorsIfNecessery() throws IOException {
            if (m_sendConfig == null) return;
            if (m_sendConfig.errors == SendConfig.NONE) return;
            long limit = 0;
            if (m_sendConfig.errors == SendConfig.LOW) limit = 60*1000;
            else if (m_sendConfig.errors == SendConfig.NORMAL) limit = 15*1000;
            else if (m_sendConfig.errors == SendConfig.HIGH) limit = 3*1000;
            else return;
                    
            if (isTime(m_lastErrMsg,limit)) {
                m_lastErrMsg = System.currentTimeMillis();
                // Each due send flips between the on and off fault line; see createErrorMsg.
                String msg = createErrorMsg();
                sendRequest(msg, true);
            }                            
        }
        
        private void sendMiscMsgsIfNecessery() throws IOException {
            if (m_sendConfig == null) return;
            if (m_sendConfig.miscMsgs == SendConfig.NONE) return;
            long limit = 0;
            // LOW 16.5 s, NORMAL 2.5 s, HIGH 200 ms; with the 50 ms poll, HIGH actually fires
            // every 200 to 250 ms.
            if (m_sendConfig.miscMsgs == SendConfig.LOW) limit = 16*1000+500;
            else if (m_sendConfig.miscMsgs == SendConfig.NORMAL) limit = 2*1000+500;
            else if (m_sendConfig.miscMsgs == SendConfig.HIGH) limit = 200;
            else return;
                    
            if (isTime(m_lastMiscMsg,limit)) {
                m_lastMiscMsg = System.currentTimeMillis();
                // One due tick sends the whole batch of five status lines.
                LinkedList<Msg> msgs = createMiscMsgs();
                for (Msg msg : msgs) {
                    sendRequest(msg, true);
                }
            }                            
        }
        
        /**
         * Reads until an I/O error, including the one readMsgs raises once the socket has been
         * closed by a sender.
         */
        private void startReaderLoop() {
            Thread t = new Thread(new Runnable() {                
                public void run() {
                    try {
                        while (true) {
                            try {Thread.sleep(100);}catch (InterruptedException e) {};
                            readMsgs();
                        }
                    }
                    catch (IOException e) {logger.debug(e.toString(), e);}
                    finally {
                        closeSocket();
                    }
                    // Runs after the socket is closed, so a peer that sent the autoconnect reply
                    // is contacted again by a fresh outgoing attempt.
                    if (m_isAutoconnection) {
                        startAutoConnectThread();
                    }
                }
            });
            t.start();
        }
        
        /**
         * If close throws, m_socket stays set; the reader is always dropped so that readMsgs must
         * rebuild it.
         */
        private void closeSocket() {
            if (m_socket != null) {
                try {
                    m_socket.close();
                    m_socket = null;
                } catch (IOException ex1) {
                    logger.warn("close socket exception: "+ex1.getMessage());
                }
            }
            m_reader = null;
        }
        
        /**
         * Msg objects that are not string data are silently skipped.
         */
        private synchronized void sendRequest(Msg request, boolean print) throws IOException {
            if (request.isString())
                sendRequest(request.getStringData(), print);
        }
        
        /**
         * Both overloads and readMsgs lock the same DebugConnection, so lines from different
         * threads never interleave. A send can wait up to the 500 ms read timeout while readMsgs
         * holds the lock.
         */
        private synchronized void sendRequest(String request, boolean print) throws IOException {
            if (m_socket != null) {
                if (print) logger.info("SEND LINE: "+request);
                // A new writer is wrapped around the stream on each call and flushed at once, so
                // no data stays buffered in a writer that is dropped.
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(m_socket.getOutputStream()));
                out.write(request + "\n");
                out.flush();
            }
        }        
        
        private synchronized void readMsgs() throws IOException {
            try {
                if (m_reader == null) {
                    // The timeout and reader are set up once, on the first call after the reader
                    // is cleared; closeSocket clears m_reader. A socket closed by a sender thread
                    // ends the reader loop like a failed read.
                    if (m_socket == null) throw new java.net.SocketException("Socket closed");
                    // The 500 ms timeout lets readLine return regularly, so the lock is released
                    // and the loop can notice a closed socket.
                    m_socket.setSoTimeout(500);
                    m_reader = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
                }
                String msg = m_reader.readLine();
                if (msg != null) {
                    logger.info("READ LINE: " + msg);
                    // Any line starting with the request prefix triggers a full reply, so repeated
                    // requests resend the whole configuration each time.
                    if (msg.startsWith(REQ_CONFIG_PREFIX)) {
                        sendConfiguration();
                    }
                    else if (msg.equals(CMD_AUTOCONNECT_REPLY)) {
                        // Only an exact match sets the flag; it is never cleared for this
                        // connection.
                        m_isAutoconnection = true;
                    }
                }
            }
            catch (SocketTimeoutException te) {
            }
        }
        
        /**
         * Builds one instrument-status line with the what, id and slot parameters in that order.
         */
        private String createInstrMsg(String what, int slot, int code) {
            return (EVENT_INSTR_STATUS + ": " + PARAM_INSTR_STATUS_WHAT + "=" + what + " " + PARAM_INSTR_STATUS_ID + "=" + code + " "
                    + PARAM_INSTR_STATUS_SLOT + "=" + slot);
        }
        
        private void sendConfiguration() {
            LinkedList<String> config = new LinkedList<String>();
            if (m_configReplyList != null) {
                logger.info("Send configuration from file");
                // Replays only the payloads, without timestamps, and ignores their timing.
                for (Message msg : m_configReplyList) config.add(msg.m_msg);
            }
            else {
                logger.info("create configuration to send");
                config.add(CONFIG_UNIT_NAME + ": " + m_unitName);
                config.add(CONFIG_UNIT + ": " + CONFIG_PARAM_WHAT + "=" + CONFIG_VALUE_PROTOCOL + " " + CONFIG_PARAM_VERSION + "=1.0.0");

                // Six slots get independent random codes in 0..33, since nextInt excludes its
                // bound; an end marker follows as the last line.
                Random rand = new Random();
                final int MAX_INSTR_CODE = 34;
                String msg = null;
                msg = createInstrMsg("insert", 1, rand.nextInt(MAX_INSTR_CODE));
                config.add(msg);
                msg = createInstrMsg("insert", 2, rand.nextInt(MAX_INSTR_CODE));
                config.add(msg);
                msg = createInstrMsg("insert", 3, rand.nextInt(MAX_INSTR_CODE));
                config.add(msg);
                msg = createInstrMsg("insert", 4, rand.nextInt(MAX_INSTR_CODE));
                config.add(msg);
                msg = createInstrMsg("insert", 5, rand.nextInt(MAX_INSTR_CODE));
                config.add(msg);
                msg = createInstrMsg("insert", 6, rand.nextInt(MAX_INSTR_CODE));
                config.add(msg);
                config.add(CONFIG_END + ": " + VALUE_TRUE);
            }
            for (String c : config) {
                try {
                    // A failed line is logged and the remaining lines are still attempted.
                    sendRequest(c, true);
                }
                catch (IOException ex) {
                    logger.warn("Failed to send config: " + c);
                }
            }
        }
        
        /**
         * Starts false, so the first generated fault line is the off variant, and the output then
         * alternates.
         */
        private boolean errorOn = false;
        private String createErrorMsg() {
            String msg = ":code=6-7";
            if (errorOn) msg = "event.fault.TARGET.on"+msg;
            else msg = "event.fault.TARGET.off"+msg;
            
            errorOn=!errorOn;
            return msg;
        }
        
        private int m_chairValue = -50;
        private int m_chairLift = 200;
        private int m_baseSwivelAngle = -1300;
        private int m_chairBackLength = 0;
        private int m_opLight = 0;
        /**
         * Advances five counters by fixed steps and wraps each one past its limit. The light goes
         * 5, 10 … 100, then 0. The backrest angle goes 0 … 800, then -50. The lift goes 220 … 400,
         * then 0. The length goes 2 … 40, then 0. The swivel goes -1200 … 1300, then -1300. Lines
         * are always in the order light, angle, lift, length, swivel.
         */
        private LinkedList<Msg> createMiscMsgs() {
            LinkedList<Msg> msgList = new LinkedList<Msg>();
            
            m_opLight = m_opLight+5;
            if (m_opLight > 100) m_opLight = 0;
            String msg = "event.status.light: intensity=" + m_opLight;
            msgList.add(new Msg(msg));

            m_chairValue = m_chairValue + 50;
            if (m_chairValue > 800) m_chairValue = -50;
            msgList.add(createChairMsg("backrestangle", m_chairValue));
            
            m_chairLift = m_chairLift + 20;
            if (m_chairLift > 400) m_chairLift = 0;
            msgList.add(createChairMsg("chairlift", m_chairLift));
            
            m_chairBackLength = m_chairBackLength + 2;
            if (m_chairBackLength > 40) m_chairBackLength = 0;
            msgList.add(createChairMsg("backrestlength", m_chairBackLength));            
            
            m_baseSwivelAngle = m_baseSwivelAngle + 100;
            if (m_baseSwivelAngle > 1300) m_baseSwivelAngle = -1300;
            msgList.add(createChairMsg("baseswivel", m_baseSwivelAngle));
            
            return msgList;
        }
        
    }
    
    /**
     * Builds a chair-status line as source and value parameters, wrapped in a Msg so that
     * sendRequest(Msg) takes it.
     */
    private static Msg createChairMsg(String source, int value) {
        String msg = EVENT_CHAIR_STATUS + ": " + PARAM_CHAIR_STATUS_SOURCE + "=" + source + " " +
                PARAM_CHAIR_STATUS_VALUE + "=" + Integer.toString(value);
        
        return new Msg(msg);
    }    
    
    public static void main(String[] args) {
        // Reads log4j.properties from the working directory; it must come first because the
        // constructor logs and openLog looks up the named appender.
        PropertyConfigurator.configure("log4j.properties");
        // The constructor starts the non-daemon worker threads, which keep the process running
        // after main returns.
        new DebugSovereign(args);
    }    
}
