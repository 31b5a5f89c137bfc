/*
 * Connects to an intraoral camera over a serial port through RXTX and turns four-character
 * messages from the device into DentalUnitEvents for registered listeners. getInstance loads and
 * initializes the RXTX driver, then the private constructor opens the named port at 2400 baud, 8
 * data bits, 1 stop bit, no parity, and installs a data-available listener. That listener builds
 * frames in m_InBuffer, with each '*' restarting a frame, and once four characters are held it
 * compares them against the known messages through checkMessage, which calls sendEvent. close
 * releases the port, announces CONNECTION_LOST and drops every listener.
 */
package garrerex;

import gnu.io.CommDriver;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * A class to interface with intraoral camera devices.
 */

public class IntraCamComm
{
	private static final Logger logger =
		Logger.getLogger(IntraCamComm.class);

	/**
	 * Each known message is four chars starting with '*', which matches m_InBuffer's length;
	 * checkMessage throws IllegalArgumentException on any length mismatch.
	 */
	private static char[] SAVE_MESSAGE =
		{ '*','A','S','~' };

	private static char[] FREEZE_MESSAGE =
		{ '*','A','F','q' };

	private static char[] ACTIVATED_MESSAGE =
		{ '*','A','T',(char)127 };

	private static char[] DEACTIVATED_MESSAGE =
		{ '*','A','R','}' };

	private final int CAMCOMM_BAUDRATE = 2400;

	private SerialPort m_SerialPort;

	/**
	 * Frame being assembled; it is compared against the messages only when m_InCount reaches
	 * exactly 4.
	 */
	private char[] m_InBuffer = new char[4];

	/**
	 * Counts chars since the last '*'. It keeps growing past 4 when no new '*' arrives, so surplus
	 * bytes are dropped until the next '*'.
	 */
	private int m_InCount=0;

	/**
	 * Copy-on-write lets sendEvent iterate over a snapshot while listeners are added or removed.
	 */
	private CopyOnWriteArrayList<DentalUnitEventListener> m_Listeners =
			new CopyOnWriteArrayList<DentalUnitEventListener>();

	/**
	 * Creates an instace.  Tries to connect to the intraoral camera.
	 * @param port Port of type CommPortIdentifier
	 */
	private IntraCamComm(final CommPortIdentifier port)
		throws
		PortInUseException,
		UnsupportedCommOperationException,
		TooManyListenersException
	{
		// Opens the port under the owner name "IntraCamComm", waiting up to 2000 ms for another
		// owner to release it before PortInUseException is thrown.
		m_SerialPort = (SerialPort) port.open("IntraCamComm", 2000);
		m_SerialPort.setSerialPortParams(
				CAMCOMM_BAUDRATE,
				SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1,
				SerialPort.PARITY_NONE);
		m_SerialPort.setDTR(false);
		m_SerialPort.setRTS(true);
		// Without this the port would not raise the DATA_AVAILABLE events that the listener below
		// waits for.
		m_SerialPort.notifyOnDataAvailable(true);

		sendEvent(DentalUnitEvent.Types.CONNECTION_ESTABLISHED);

		m_SerialPort.addEventListener(new SerialPortEventListener()
		{
			public void serialEvent(SerialPortEvent e)
			{
				if (e.getEventType() == SerialPortEvent.DATA_AVAILABLE)
				{
					try
					{
						InputStream ins = m_SerialPort.getInputStream();
						// Drains every byte currently buffered, so one callback can complete
						// several frames.
						while (ins.available() > 0)
						{
							int chr = ins.read();
							// Example: for input "x*AFq", 'x' is stored at index 0 and the count
							// becomes 1. The '*' then resets the count to 0 and overwrites index
							// 0, and 'A', 'F', 'q' fill indexes 1 to 3. The count reaches 4 and
							// the checks match FREEZE_MESSAGE.
							if (chr == '*') m_InCount = 0;
							if (m_InCount < m_InBuffer.length)
								m_InBuffer[m_InCount] = (char)chr;
							m_InCount++;
							// The checks run once per frame, at exactly 4; later bytes raise the
							// count beyond 4 without triggering them again.
							if (m_InCount == m_InBuffer.length)
							{
								// check what we got
								checkMessage(
										SAVE_MESSAGE,
										DentalUnitEvent.Types.IMAGE_SAVE_REQUEST);
								checkMessage(
										FREEZE_MESSAGE, 
										DentalUnitEvent.Types.IMAGE_FREEZE_TOGGLE_REQUEST);
								checkMessage(
										DEACTIVATED_MESSAGE,
										DentalUnitEvent.Types.CAMERA_DEACTIVATED);
								checkMessage(
										ACTIVATED_MESSAGE, 
										DentalUnitEvent.Types.CAMERA_ACTIVATED);
							}
						}
					}
					catch (IOException ioe)
					{
						logger.warn(ioe.toString(), ioe);
						ioe.printStackTrace();
					}
				}
			}
		});
	}

	private void sendEvent(final DentalUnitEvent.Types type)
	{
		// The event carries a null source, 0 and false. Listeners are called in turn on the
		// caller's thread, which for received messages is the thread delivering the serial event.
		final DentalUnitEvent event = new DentalUnitEvent(null, type, 0, false);
		for (DentalUnitEventListener lsrn : m_Listeners)
		{
			lsrn.eventReceived(event);
		}
	}
	
	/**
	 * Closes the serial port, notifies the listeners and removes them.
	 */
	public void
		close()
	{
		// The null check lets close run repeatedly, and CONNECTION_LOST is still sent on each call
		// before the list is cleared.
		if (m_SerialPort != null)
			m_SerialPort.close();
		sendEvent(DentalUnitEvent.Types.CONNECTION_LOST);
		m_SerialPort = null;
		m_Listeners.clear();
	}

	/**
	 * Checks of the bytes currently in the in buffer are equal to a given
	 * message and send an event to the listeners if they are.
	 * @param eventType the event to send
	 */
	private void checkMessage(char message[], DentalUnitEvent.Types eventType)
	{
		if (message.length != m_InBuffer.length)
		{
			throw new IllegalArgumentException(
					"message.length"+message.length+" "+
					m_InBuffer.length);
		}

		// Returns at the first differing char; because the four messages differ, at most one
		// checkMessage call per frame sends an event.
		for (int i=0; i<m_InBuffer.length; i++)
		{
			if (message[i] != m_InBuffer[i]) return;
		}

		sendEvent(eventType);
	}

	/**
	 * Adds a listener
	 */
	public void
		addListener(DentalUnitEventListener lsnr)
	{
		m_Listeners.add(lsnr);
	}

	/**
	 * Removes a listener
	 */
	public void
		removeListener(DentalUnitEventListener lsnr)
	{
		m_Listeners.remove(lsnr);
	}

	/**
	 * Creates an instace.  Tries to connect to the intraoral camera.
	 * Identifies port to be used by it's name (e.g. COM1)
	 */
	public static IntraCamComm getInstance(final String port)
		throws
		NoSuchPortException,
		PortInUseException,
		UnsupportedCommOperationException,
		TooManyListenersException
		{
			try
			{
				// try to load and initialize the RXTX driver
				Class<?> rxtx = Class.forName("gnu.io.RXTXCommDriver");
				CommDriver driver = (CommDriver)rxtx.newInstance();
				driver.initialize();
			}
			catch (ClassNotFoundException e)
			{
				logger.debug(e.toString(), e);
				return null;
			}
			catch (InstantiationException e)
			{
				logger.debug(e.toString(), e);
				return null;
			}
			catch (IllegalAccessException e)
			{
				logger.debug(e.toString(), e);
				return null;
			}

			try
			{
				// Enumerating the ports makes the native library load, so a missing library or a
				// missing RXTX install surfaces here as an Error, which is caught below and yields
				// null.
				CommPortIdentifier.getPortIdentifiers();
				logger.info("RXTX driver found");
			}
			catch (UnsatisfiedLinkError e)
			{
				logger.warn("RXTX(/JavaComm) native library "+
						"(rxtxSerial.dll) not found(?)", e);
				return null;
			}
			catch (NoClassDefFoundError e)
			{
				logger.warn("RXTX(/JavaComm) not installed(?)", e);
				return null;
			}

			// Throws NoSuchPortException if no port has the given name, such as "COM1".
			return new IntraCamComm(CommPortIdentifier.getPortIdentifier(port));
		}

	//--------------------------------------------------------------------------------
	
	/**
	 * This is for testing only.
	 */
	public static void main(String args[])
	{
		PropertyConfigurator.configure("log4j.properties");
		logger.info("IntraCamComm Test");

		try
		{
			IntraCamComm icam = null;

			// The first argument names the port; without one, COM1 is used.
			if (args.length > 0)
			{
				icam = IntraCamComm.getInstance(args[0]);
			}
			else
			{
				icam = IntraCamComm.getInstance("COM1");
			}

			// Logs the name of each event type this listener receives.
			icam.addListener(new DentalUnitEventListener()
			{
				public void eventReceived(DentalUnitEvent event)
				{
					switch (event.getType())
					{
						case CONNECTION_LOST:
							logger.info("CONNECTION_LOST");
							break;
						case CONNECTION_ESTABLISHED:
							logger.info("CONNECTION_ESTABLISHED");
							break;
						case IMAGE_SAVE_REQUEST:
							logger.info("IMAGE_SAVE_REQUEST");
							break;
						case IMAGE_FREEZE_TOGGLE_REQUEST:
							logger.info("IMAGE_FREEZE_TOGGLE_REQUEST");
							break;
						case CAMERA_ACTIVATED:
							logger.info("CAMERA_ACTIVATED");
							break;
						case CAMERA_DEACTIVATED:
							logger.info("CAMERA_DEACTIVATED");
							break;
						default:
							logger.info("SHOULD NEVER HAPPEN "+event.getType());
					}
				}
			});

		}
		catch (NoSuchPortException e)
		{
			logger.debug(e.toString(), e);
		}
		catch (PortInUseException e)
		{
			logger.debug(e.toString(), e);
		}
		catch (UnsupportedCommOperationException e)
		{
			logger.debug(e.toString(), e);
		}
		catch (TooManyListenersException e)
		{
			logger.debug(e.toString(), e);
		}
	}
}
