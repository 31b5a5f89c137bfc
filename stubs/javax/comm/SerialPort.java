/* Stand-in for the javax.comm serial API (not served), with only the members the proxy calls;
 * each call is handed on to gnu.io (Maven com.neuronrobotics:nrjavaserial). */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike javax.comm, where SerialPort is an abstract subclass of CommPort, this stub is a concrete
 * class with no superclass that only wraps a port opened by gnu.io.
 */
public class SerialPort
{
	public static final int DATABITS_8 = gnu.io.SerialPort.DATABITS_8;
	public static final int STOPBITS_1 = gnu.io.SerialPort.STOPBITS_1;
	public static final int PARITY_NONE = gnu.io.SerialPort.PARITY_NONE;

	private final gnu.io.SerialPort m_Port;

	SerialPort(gnu.io.SerialPort port)
	{
		m_Port = port;
	}

	public String getName()
	{
		return m_Port.getName();
	}

	public InputStream getInputStream() throws IOException
	{
		return m_Port.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return m_Port.getOutputStream();
	}

	public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException
	{
		try {
			m_Port.enableReceiveThreshold(threshold);
		}
		catch (gnu.io.UnsupportedCommOperationException e) {
			throw new UnsupportedCommOperationException(e.getMessage());
		}
	}

	public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException
	{
		try {
			m_Port.enableReceiveTimeout(timeout);
		}
		catch (gnu.io.UnsupportedCommOperationException e) {
			throw new UnsupportedCommOperationException(e.getMessage());
		}
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
	{
		try {
			m_Port.setSerialPortParams(baud, dataBits, stopBits, parity);
		}
		catch (gnu.io.UnsupportedCommOperationException e) {
			throw new UnsupportedCommOperationException(e.getMessage());
		}
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		m_Port.notifyOnDataAvailable(enable);
	}

	public void setDTR(boolean dtr)
	{
		m_Port.setDTR(dtr);
	}

	public void setRTS(boolean rts)
	{
		m_Port.setRTS(rts);
	}

	public void close()
	{
		m_Port.close();
	}
}
