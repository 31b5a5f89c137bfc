/* Stand-in for a Compact dental unit behind its Ethernet-serial adapter: a plain device on a
 * loopback TCP port that fenvemex/CompactUnitEtherComm connects to, one PC at a time. The unit
 * itself is CompactUnitDevice.
 *
 * java compactunit.CompactUnitStandIn [port=21000] [unittype=1|2] [keypad=N] [servicemode=-1]
 *      [firmware=MAJOR.MINOR.FIX.BUILD] [takesettings=true|false] [cp2=false|true] [stopafter=-1]
 * takesettings=false: a unit that ignores the settings sent to it; cp2=true: a unit with a CP2
 * control panel; stopafter=N: the unit stops answering (drops its line) on the N-th flash block. */
package compactunit;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class CompactUnitStandIn
{
	public static void main(String[] args) throws Exception
	{
		Map<String, String> set = new HashMap<String, String>();
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq < 0) {
				System.err.println("Arguments are key=value: port, unittype, keypad, servicemode, firmware, takesettings, cp2, stopafter");
				return;
			}
			set.put(a.substring(0, eq).toLowerCase(), a.substring(eq + 1));
		}
		int port = Integer.parseInt(set.getOrDefault("port", "21000"));
		int unitType = Integer.parseInt(set.getOrDefault("unittype", "1"));
		int keypad = Integer.decode(set.getOrDefault("keypad", "3"));
		int serviceMode = Integer.parseInt(set.getOrDefault("servicemode", "-1"));
		String[] fw = set.getOrDefault("firmware", "1.2.3.45").split("\\.");
		int[] firmware = { Integer.parseInt(fw[0]), Integer.parseInt(fw[1]), Integer.parseInt(fw[2]),
			Integer.parseInt(fw[3]), 0 };

		CompactUnitDevice unit = new CompactUnitDevice(unitType, keypad, serviceMode, firmware);
		unit.configure(!set.getOrDefault("takesettings", "true").equals("false"),
			set.getOrDefault("cp2", "false").equals("true"), Integer.parseInt(set.getOrDefault("stopafter", "-1")));
		if (set.containsKey("device")) { // device=/dev/pts/N: on a serial line, e.g. one end of a socat pty pair
			System.out.println("Compact unit stand-in, unit type " + unitType + ", on " + set.get("device"));
			try (java.io.FileInputStream in = new java.io.FileInputStream(set.get("device"));
				java.io.FileOutputStream out = new java.io.FileOutputStream(set.get("device"))) {
				unit.serve(in, out);
			}
			return;
		}
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Compact unit stand-in, unit type " + unitType + ", keypad byte " + keypad
				+ ", on 127.0.0.1:" + server.getLocalPort());
			while (true) {
				try (Socket s = server.accept()) {
					System.out.println("PC connected from " + s.getRemoteSocketAddress());
					unit.serve(s.getInputStream(), s.getOutputStream());
				}
				catch (java.io.IOException e) {
					System.out.println("PC connection: " + e);
				}
				System.out.println("PC disconnected");
			}
		}
	}
}
