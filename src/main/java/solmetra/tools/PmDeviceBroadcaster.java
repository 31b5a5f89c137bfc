package solmetra.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ralradex.tools.RxLogWriter;

/**
 * Implements a broadcast sender to check, which PM devices are installed in the network. The class should be subclassed 
 * by a implementation class implementing methods for retrieving the found devices or retrieving an exception in case
 * of an failure.
 * 
 */
public abstract class PmDeviceBroadcaster 
{
	// UDP protocol specific message static IDs
	public static final byte[] QUERY_HEADER = 		"pmquery".getBytes();
	/**
	 * Only datagrams starting with these bytes count as device replies; others are printed but
	 * otherwise ignored.
	 */
	public static final byte[] RESPONSE_HEADER = 	"pmdevice".getBytes();
	public static final int DEVICE_LISTEN_PORT = 	30718;
	/**
	 * Receive buffer size: a longer reply is cut to 64 bytes, and a shorter one leaves the rest of
	 * the buffer zero.
	 */
	public static final int PACKET_LENGTH = 64;
	
	protected static final String BROADCAST_ADDR = System.getProperty("rx.pmBroadcastAddress", "255.255.255.255");
	
	
	protected static final int DEFAULT_TIMEOUT_MS = 10000;
	protected int m_timeout = DEFAULT_TIMEOUT_MS;
	/**
	 * port to send the broadcast message to
	 */
	protected int m_port = DEVICE_LISTEN_PORT;
	
	protected PmDeviceBroadcaster() 
	{
	}
	
	protected DatagramSocket m_socket;
	/**
	 * Sends a broadcast to the network and calls {@link #deviceFound(DatagramPacket, byte[])} for each found device.
	 * In case of an exception, {@link #handleException(Exception)} is called, and the method returns.
	 */
	public void broadcast()
	{
		try 
		{
			InetAddress address;
			address = InetAddress.getByName(BROADCAST_ADDR);
			byte[] sendData = QUERY_HEADER;
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, m_port);
			m_socket = new DatagramSocket();
			m_socket.send(packet);
			
			// reuse the timeout also as packet timeout, i.e. to stop if packets are not arriving anymore
			if(m_timeout > 0)
				m_socket.setSoTimeout(m_timeout);
			
			// The loop ends only when receive throws, normally a timeout after m_timeout ms
			// without a packet; with m_timeout 0 or less, receive may block indefinitely.
			boolean reading = true;
			while(reading)
			{
				try
				{
					// A new buffer per packet keeps the array passed to deviceFound from being
					// overwritten by the next receive.
					byte[] buf = new byte[PACKET_LENGTH];
					packet = new DatagramPacket(buf, buf.length);
					m_socket.receive(packet);
					// getData returns the whole buffer, not trimmed to packet.getLength().
					byte[] received = packet.getData();
					printMsg(received);
					boolean isResponse = checkHeader(received);
					
					if(isResponse)
						deviceFound(packet, received);
				}
				// exit reading loop in case of an exception
				catch(IOException ex1)
				{
					reading = false;
				}
			}
			
			// timeout elapsed
			timeoutElapsed();
			
			if(m_socket != null)
			{
				m_socket.close();
				m_socket = null;
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("PmDeviceBroadcaster: broadcast:", ex);
			if(m_socket != null)
			{
				m_socket.close();
				m_socket = null;
			}
			// A failure outside the read loop, such as an unresolvable address or failed send,
			// ends here, and timeoutElapsed is then not called.
			handleException(ex);
		}
	}
	
	/**
	 * checks if the received datagram contains the devices's response header
	 * @param received	received datagram data
	 * @return			true if the data starts with the response header
	 */
	protected boolean checkHeader(byte[] received)
	{
		// Data shorter than the header never matches; bytes after the header are not checked.
		boolean isResponse = false;
		if(received.length >= RESPONSE_HEADER.length)
		{
			boolean allMatch = true;
			for(int i = 0; i < RESPONSE_HEADER.length; i++)
			{
				if(received[i] != RESPONSE_HEADER[i])
				{
					allMatch = false;
					break;
				}
			}
			isResponse = allMatch;
		}
		return isResponse;
	}
	
	/**
	 * Called for each found device on the network.
	 * @param packet	the received packet containing the device's address
	 */
	protected abstract void deviceFound(DatagramPacket packet, byte[] received);
	
	/**
	 * Called in case of an exception, and terminates the broadcast.
	 * @param ex 	Exception instance
	 */
	protected abstract void handleException(Exception ex);
	
	/**
	 * Called when the receive timeout elapsed
	 */
	protected abstract void timeoutElapsed();
	
	/**
	 * retrieves the sender's IP address as string
	 * @param packet	received packet
	 * @return			sender's IP address
	 */
	protected String getSenderIp(DatagramPacket packet)
	{
		InetAddress sender = packet.getAddress();
		String host = sender.getHostAddress();
		return host;
	}
	
	/**
	 * Returns the byte at the given index, or 0 if the index is out of range.
	 * @param index	index of the byte
	 * @param data	data buffer
	 */
	protected byte getByteAt(int index, byte[] data)
	{
		if(index < data.length)
			return (byte)(data[index] & 0xFF);
		return 0;
	}
	
	/**
	 * Prints the message in the buffer as hex values to the output stream.
	 * @param intData
	 */
	protected void printMsg(byte[] intData)
	{
		printMsg("Print", intData);
	}
		
	/**
	 * Prints the message in the buffer as hex values to the output stream.
	 * @param intData
	 */
	protected void printMsg(String info, byte[] intData)
	{
		String str = msgToHexString(intData);
		System.out.println(info +" : " +str);
	}
		
	/**
	 * Creates a string of two-digit hex values, each followed by 'x' (i.e. 67 becomes "43x").
	 * @param intData	data to be converted
	 * @return			converted string
	 */
	protected String msgToHexString(byte[] intData)
	{
		if(intData == null)		
			return null;
	
		StringBuffer str = new StringBuffer();
	
		for(int i = 0; i < intData.length; i++)
		{
			// Masking stops sign extension, so -1 gives "FF" rather than "FFFFFFFF"; padding then
			// makes 10 give "0Ax".
			String hex = Integer.toHexString(intData[i] & 0xFF).toUpperCase();
			
			while(hex.length() < 2)
				hex = '0' +hex;
			
			str.append(hex +"x");
		}
		
		return str.toString();
	}	
}
