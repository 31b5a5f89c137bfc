package fenririo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;

/**
 * Reads the unit's lines into a queue of Msg, keeps heartbeats out of it (they only keep the
 * connection alive) and queues SovereignMsg.MSG_CONNECTION_CLOSED when the socket closes. On
 * opening it asks the unit for its configuration, which ends with "rep.config.eof".
 */
public class SovereignConnectionImpl implements SovereignConnection {

    private static final Logger logger = Logger.getLogger(SovereignConnectionImpl.class);
    private static final String CHARSET = "ISO-8859-1";
    /** The unit sends a heartbeat every 2 s; three missed ones mean it is gone. */
    private static final long HEARTBEAT_TIMEOUT = 6000;
    /** A message ends the wait at once. */
    private static final long MESSAGE_WAIT = 1000;
    /**
     * The call after the one that hands on the end of the configuration returns no sooner than
     * this, however busy the unit: createDentalUnit returns once Sovereign has the configuration,
     * and its caller adds its listener before Sovereign posts CONNECTION_ESTABLISHED.
     */
    private static final long LISTENER_WAIT = 1000;

    private final Socket m_socket;
    private final Writer m_writer;
    private final LinkedList<Msg> m_messages = new LinkedList<Msg>();
    private volatile long m_lastReceived = System.currentTimeMillis();
    private volatile boolean m_closed = false;
    private boolean m_configEnded = false;
    private boolean m_waitForListener = false;

    /**
     * @param isAutoConnectReply true if this connection answers the unit's connection string; the
     *        unit is then told so, and it starts auto-connecting again when the connection ends
     */
    public SovereignConnectionImpl(Socket socket, boolean isAutoConnectReply) throws IOException {
        m_socket = socket;
        m_writer = new OutputStreamWriter(socket.getOutputStream(), CHARSET);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
        Thread t = new Thread(new Runnable() {
            public void run() {
                readLines(reader);
            }
        }, "SovereignConnection-" + getUnitAddress(true));
        t.setDaemon(true);
        t.start();
        if (isAutoConnectReply) {
            sendMessage(MsgFactory.getMessage(SovereignMsg.CMD_AUTOCONNECT_REPLY));
        }
        sendMessage(MsgFactory.getMessage(SovereignMsg.REQ_CONFIG_UNIT + SovereignMsg.SEPARATOR_TYPE
                + SovereignMsg.SEPARATOR_PARAMS + SovereignMsg.CONFIG_PARAM_WHAT + SovereignMsg.SEPARATOR_PARAM_VALUE
                + SovereignMsg.VALUE_WILDCARD));
    }

    private void readLines(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                m_lastReceived = System.currentTimeMillis();
                if (line.trim().length() == 0 || line.trim().equals(SovereignMsg.EVENT_HEARTBEAT)) {
                    continue;
                }
                addMessage(new Msg(line));
            }
        }
        catch (IOException ex) {
            logger.debug(ex.toString(), ex);
        }
        m_closed = true;
        try {
            m_socket.close();
        }
        catch (IOException ex) {
            logger.debug(ex.toString(), ex);
        }
        addMessage(new Msg(SovereignMsg.MSG_CONNECTION_CLOSED));
    }

    private void addMessage(Msg msg) {
        synchronized (m_messages) {
            m_messages.add(msg);
            m_messages.notifyAll();
        }
    }

    public DentalUnit getDentalUnit() {
        return new Sovereign();
    }

    public void sendMessage(Msg msg) {
        synchronized (m_writer) {
            try {
                m_writer.write(msg.getStringData() + "\n");
                m_writer.flush();
            }
            catch (IOException ex) {
                logger.warn("Sending failed: " + msg + " : " + ex);
            }
        }
    }

    public LinkedList<Msg> getMessages() {
        if (m_waitForListener) {
            m_waitForListener = false;
            try {
                Thread.sleep(LISTENER_WAIT);
            }
            catch (InterruptedException ex) {
                logger.debug(ex);
            }
        }
        synchronized (m_messages) {
            if (m_messages.isEmpty()) {
                try {
                    m_messages.wait(MESSAGE_WAIT);
                }
                catch (InterruptedException ex) {
                    logger.debug(ex);
                }
            }
            LinkedList<Msg> msgs = new LinkedList<Msg>(m_messages);
            m_messages.clear();
            for (Msg msg : msgs) {
                if (!m_configEnded && msg.isString() && msg.getStringData().startsWith(SovereignMsg.CONFIG_END)) {
                    m_configEnded = m_waitForListener = true;
                }
            }
            return msgs;
        }
    }

    public boolean isConnected() {
        return !m_closed && !m_socket.isClosed();
    }

    public boolean isAlive() {
        return isConnected() && System.currentTimeMillis() - m_lastReceived < HEARTBEAT_TIMEOUT;
    }

    public void closeConnection() throws IOException {
        m_socket.close();
    }

    public String getUnitAddress(boolean includePort) {
        String address = m_socket.getInetAddress().getHostAddress();
        if (includePort) {
            address = address + ":" + m_socket.getPort();
        }
        return address;
    }
}
