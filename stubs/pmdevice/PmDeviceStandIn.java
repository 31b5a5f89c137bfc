/* Stand-in for PM devices on the network, which solmetra.tools.PmDeviceBroadcaster looks for: on a
 * loopback UDP port it takes the query ("pmquery") and answers it from each of its devices, each
 * from a socket of its own, with "pmdevice" and the device's name and serial number.
 *
 * java pmdevice.PmDeviceStandIn [port=30718] [devices=2]
 * The broadcaster then takes -Drx.pmBroadcastAddress=127.0.0.1 and that port. */
package pmdevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PmDeviceStandIn {
	private static final byte[] QUERY = "pmquery".getBytes(StandardCharsets.US_ASCII);

	private final DatagramSocket m_Socket;
	private final DatagramSocket[] m_Devices;

	public PmDeviceStandIn(int port, int devices) throws Exception {
		m_Socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		m_Devices = new DatagramSocket[devices];
		for (int i = 0; i < devices; i++)
			m_Devices[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return m_Socket.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> set = new HashMap<String, String>();
		for (String a : args)
			set.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		PmDeviceStandIn s = new PmDeviceStandIn(Integer.parseInt(set.getOrDefault("port", "30718")),
			Integer.parseInt(set.getOrDefault("devices", "2")));
		System.out.println("PM device stand-in, " + s.m_Devices.length + " devices, on UDP 127.0.0.1:" + s.getPort());
		s.serve();
	}

	/** Answers queries until the socket is closed. */
	public void serve() throws Exception {
		byte[] buf = new byte[256];
		while (true) {
			DatagramPacket query = new DatagramPacket(buf, buf.length);
			m_Socket.receive(query);
			if (query.getLength() < QUERY.length || !Arrays.equals(Arrays.copyOf(buf, QUERY.length), QUERY))
				continue;
			for (int i = 0; i < m_Devices.length; i++) {
				byte[] reply = ("pmdevice PM-" + (i + 1) + " SN" + (1000 + i)).getBytes(StandardCharsets.US_ASCII);
				m_Devices[i].send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
			}
			System.out.println("Query from " + query.getSocketAddress() + " answered by " + m_Devices.length + " devices");
		}
	}

	public void close() {
		m_Socket.close();
		for (DatagramSocket d : m_Devices)
			d.close();
	}
}
