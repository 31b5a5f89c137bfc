package beltalio.controlpanel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;

import beltalio.UIConfiguration;
import beltalio.plangui.LaunchDataGui2;
import beltalio.plangui.PlanGuiMsgBroker;

/**
 * The touch-screen control panel of keypad type 9, an external program. Its broker keeps the
 * connection the program makes back and passes the display, service mode and indicators to it,
 * one line each time: display=HEX service=N indicators=[bit values].
 */
public class CP3 extends GuiPlaceholderPanel
{
	private static final Logger	logger	= Logger.getLogger(CP3.class);

	private final Broker		m_broker;

	public CP3(DentalUnit unit, UIConfiguration config, JFrame frame)
	{
		this(new Broker(), unit, config, frame);
	}

	private CP3(Broker broker, DentalUnit unit, UIConfiguration config, JFrame frame)
	{
		super(frame, broker, unit, config, new LaunchDataGui2(unit.getFirmwareVersion(), config));
		m_broker = broker;
	}

	public void routeMessageToCP3(byte[] display, int serviceMode, Set<Integer> indicators)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : display)
		{
			hex.append(String.format("%02X", b));
		}
		m_broker.send("display=" + hex + " service=" + serviceMode + " indicators=" + new TreeSet<Integer>(indicators)
				+ "\n");
	}

	/** Keeps the last connection of the program. */
	private static class Broker implements PlanGuiMsgBroker
	{
		private Socket	m_socket;

		public synchronized boolean communicate(Socket socket)
		{
			close();
			m_socket = socket;
			return true;
		}

		synchronized void send(String line)
		{
			if (m_socket == null)
			{
				return;
			}
			try
			{
				OutputStream out = m_socket.getOutputStream();
				out.write(line.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			catch (IOException e)
			{
				logger.warn("CP3: connection to the control panel lost: " + e.getMessage());
				close();
			}
		}

		private void close()
		{
			try
			{
				if (m_socket != null)
				{
					m_socket.close();
				}
			}
			catch (IOException e)
			{
				logger.debug(e.toString(), e);
			}
			m_socket = null;
		}
	}
}
