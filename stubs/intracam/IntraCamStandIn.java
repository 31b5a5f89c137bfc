/* Stand-in for an intra-oral camera's buttons (a device): on a serial device, e.g. one end of a
 * socat pty pair, it writes the frame garrerex.IntraCamComm reads for each button it is told, on
 * its command line or, with none there, one a line on standard input.
 *
 * java intracam.IntraCamStandIn DEVICE [save|freeze|on|off ...] */
package intracam;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.stream.Stream;

public class IntraCamStandIn
{
	/** '*', 'A', the button's letter and its check byte. */
	static byte[] frame(String button)
	{
		switch (button) {
		case "save": return new byte[] { '*', 'A', 'S', '~' };
		case "freeze": return new byte[] { '*', 'A', 'F', 'q' };
		case "on": return new byte[] { '*', 'A', 'T', 127 };
		case "off": return new byte[] { '*', 'A', 'R', '}' };
		default: return null;
		}
	}

	public static void main(String[] args) throws IOException
	{
		Stream<String> buttons = args.length > 1 ? Arrays.stream(args, 1, args.length)
			: new BufferedReader(new InputStreamReader(System.in)).lines();
		try (FileOutputStream out = new FileOutputStream(args[0])) {
			for (String b : (Iterable<String>) buttons.map(String::trim)::iterator) {
				byte[] f = frame(b);
				if (f == null) {
					System.out.println("Buttons are save, freeze, on, off");
					continue;
				}
				out.write(f);
				out.flush();
				System.out.println("pressed " + b);
			}
		}
	}
}
