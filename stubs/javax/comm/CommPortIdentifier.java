/* Stand-in for the javax.comm serial API (not served), with only the members the proxy calls;
 * each call is handed on to gnu.io (Maven com.neuronrobotics:nrjavaserial). */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = gnu.io.CommPortIdentifier.PORT_SERIAL;

	private final gnu.io.CommPortIdentifier m_Port;

	private CommPortIdentifier(gnu.io.CommPortIdentifier port)
	{
		m_Port = port;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers()
	{
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		Enumeration<?> e = gnu.io.CommPortIdentifier.getPortIdentifiers();
		while (e.hasMoreElements()) {
			ports.add(new CommPortIdentifier((gnu.io.CommPortIdentifier) e.nextElement()));
		}
		return ports.elements();
	}

	public String getName()
	{
		return m_Port.getName();
	}

	public int getPortType()
	{
		return m_Port.getPortType();
	}

	public SerialPort open(String appName, int timeout) throws PortInUseException
	{
		try {
			return new SerialPort((gnu.io.SerialPort) m_Port.open(appName, timeout));
		}
		catch (gnu.io.PortInUseException e) {
			throw new PortInUseException(e.getMessage());
		}
	}
}
