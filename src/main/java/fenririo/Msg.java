package fenririo;

/**
 * One line of the Sovereign protocol, e.g. "event.status.light: intensity=40". A line starting
 * with SovereignMsg.PREFIX_BINARY_MSG is a binary message; every other line is a string message.
 */
public class Msg {

    private final String m_data;

    public Msg(String data) {
        m_data = data;
    }

    public boolean isBinary() {
        return m_data != null && m_data.startsWith(SovereignMsg.PREFIX_BINARY_MSG);
    }

    public boolean isString() {
        return m_data != null && !isBinary();
    }

    public String getStringData() {
        return m_data;
    }

    public boolean isTFTPMessage() {
        return m_data != null && (m_data.startsWith(SovereignMsg.PREFIX_TFTP_REQUEST)
                || m_data.startsWith(SovereignMsg.PREFIX_TFTP_REPLY));
    }

    @Override
    public String toString() {
        return m_data;
    }
}
