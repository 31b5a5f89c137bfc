/*
 * Stand-in for the external control-panel program (the touch-screen control panel) that
 * beltalio.plangui.GuiLauncher starts for CP3 and GuiPlaceholderPanel. Started with the arguments
 * of beltalio.plangui.LaunchDataGui2 (listenport=, ctrlport=, x=, y=, fw=, small=), it listens on
 * the control port and logs each window command it receives there, connects to the launcher's
 * listen port and logs each line the host sends it, and ends when the control connection ends.
 */
package guistandin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ControlPanelProgram
{
	private static final String[]	COMMANDS	= { "?", "?", "MINIMIZE", "RESTORE", "MOVE" };

	public static void main(String[] args) throws IOException
	{
		Map<String, String> arg = new HashMap<String, String>();
		for (String a : args)
		{
			int eq = a.indexOf('=');
			arg.put(a.substring(0, eq), a.substring(eq + 1));
		}
		log("started at " + arg.get("x") + "," + arg.get("y") + ", firmware " + arg.get("fw") + ", small "
				+ arg.get("small"));
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try (ServerSocket control = new ServerSocket(Integer.parseInt(arg.get("ctrlport")), 1, loopback))
		{
			final Socket host = new Socket(loopback, Integer.parseInt(arg.get("listenport")));
			Thread reader = new Thread(() -> readMessages(host));
			reader.setDaemon(true);
			reader.start();
			try (Socket commands = control.accept())
			{
				log("control connection from the host");
				DataInputStream in = new DataInputStream(commands.getInputStream());
				while (true)
				{
					int cmd = in.readShort();
					String name = cmd >= 0 && cmd < COMMANDS.length ? COMMANDS[cmd] : "?";
					log("window command " + cmd + " " + name + " x=" + in.readShort() + " y=" + in.readShort());
				}
			}
			catch (EOFException e)
			{
				log("control connection closed");
			}
		}
	}

	private static void readMessages(Socket host)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(host.getInputStream(), "US-ASCII")))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				log("message: " + line);
			}
			log("host closed the connection");
		}
		catch (IOException e)
		{
			log("connection to the host: " + e);
		}
	}

	private static void log(String text)
	{
		System.out.println("control panel: " + text);
	}
}
