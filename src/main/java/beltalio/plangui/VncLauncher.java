package beltalio.plangui;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;

import beltalio.UIConfiguration;

/**
 * VncLauncher.java
 * 
 * TightVnc launcher. Should encapsulate and hide all necessary work for
 * launching a new tightVNC process that enables GUI communication with dental
 * unit.
 */
public class VncLauncher {

	// FIELDS --------------------------------------------------------------
	private static final Logger logger = Logger.getLogger(VncLauncher.class);

	// Server port for listening :
	public static final int DEFAULT_LISTEN_PORT = 6879;
	private int m_listenPort = DEFAULT_LISTEN_PORT;

	// Control port for sending control orders to gui :
	public static final int DEFAULT_CONTROL_PORT = 7000;
	private int m_ctrlPort = DEFAULT_CONTROL_PORT;

	// Constants :
	// Offset of the gui relative to the parent frame location :
	private final static int GUI_OFFSET_X = 87;
	private final static int GUI_OFFSET_Y = 131;

	private boolean m_socketOpen = false;

	// Server socket member :
	private ServerSocket m_serverSocket = null;

	private boolean m_windowListenerAdded = false;

	// Control Socket member :
	private Socket m_controlSocket = null;

	// Tight VNC Process instance :
    private volatile Process m_GuiProcess;
    private Process m_mepProcess;

	// Plan Gui Message Broker - handles incoming connections :
	private PlanGuiMsgBroker m_msgBroker;
	// The unit and the listener the last launch added to it :
	private DentalUnit m_unit = null;
	private DentalUnitEventListener m_unitListener = null;
	private LaunchData m_guiLaunchData = null;
	private LaunchData m_mepLaunchData = null;

	// Shutdown hook registered :
	private boolean m_hookAdded = false;

	// Singleton instance :
	private static VncLauncher m_instance = null;

	// Parent Frame - used for locating gui position :
	JFrame m_parentFrame = null;
	JComponent m_parentComp = null;

	// METHODS ----------------------------------------------------------------
	private VncLauncher(JFrame parent) {
		m_parentFrame = parent;
	}

	/**
	 * Singleton constructor method
	 *
	 * @param parent
	 * @return Instance of this class
	 */
	public static VncLauncher getInstance(JFrame parent) {
		// The parent is used only on the first call; later calls return the existing instance and
		// ignore their argument.
		if (m_instance == null)
			m_instance = new VncLauncher(parent);
		return m_instance;
	}

	/**
	 * Sets up the gui application without a MEP application.
	 *
	 * @return boolean indicating success / failure to start VNC Viewer
	 */
	public boolean launch(File parentFolder, PlanGuiMsgBroker broker, DentalUnit dentalUnit,
			JComponent parentComponent, UIConfiguration conf, LaunchData launchData) {
		return launch( parentFolder,  broker,  dentalUnit,
				 parentComponent,  conf, launchData, null);
	}
	/**
	 * Sets up the gui application and, if given, the MEP application.
	 *
	 * @param launchData
	 *            unit specific launch data
	 * @return boolean indicating success / failure to start VNC Viewer
	 */
	public boolean launch(File parentFolder, PlanGuiMsgBroker broker, DentalUnit dentalUnit,
			JComponent parentComponent, UIConfiguration conf, LaunchData launchData, LaunchData mepLaunchData) {

		// Fails before any state is stored, so a later call can retry.
		if (parentFolder == null || !parentFolder.exists()) {
			logger.fatal("VncLauncher: could not find parent folder for executables. aborting launch..");
			return false;
		}
		boolean bStarted = false;

		// A second launch while the GUI process is held returns false without replacing the broker
		// or launch data.
		if (isAppOpen()) {
			logger.warn("VncLauncher: launch requested but app already open. ignoring..");
			return false;
		}

		// The broker is stored before the server socket opens, so the accept thread sees it from
		// the first connection. A later launch replaces the broker used for new connections.
		m_msgBroker = broker;
		m_parentComp = parentComponent;
		m_guiLaunchData = launchData;
		m_mepLaunchData = mepLaunchData;

		try {

			// These flags make the server socket, shutdown hook and window listener set up at most
			// once across launches.
			if (!m_socketOpen) {
				openServerSocket();
				m_socketOpen = true;
			}
			if (!m_hookAdded) {
				// Add runtime shutdown hook
				addRomexisShutdownHook();
				m_hookAdded = true;
			}
			if (!m_windowListenerAdded) {
				m_windowListenerAdded = addWindowListener();
			}

			addComponentListenerIfNecessary(m_parentComp);

			// If TightVnc Already open, abort
            if (m_GuiProcess != null) return bStarted;

			// Intialize launch data
			m_guiLaunchData.initialize(m_listenPort, m_ctrlPort,
					getGuiPosition());
			// The MEP data gets the same ports and position as the GUI.
			if (mepLaunchData != null)
			    m_mepLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());

			// Launch tight vnc viewer :
			File guiExe = ResourceLocator.findExecutable(m_guiLaunchData);
			File mepExe = null;
			if (m_mepLaunchData != null)
			    mepExe = ResourceLocator.findExecutable(m_mepLaunchData);
			if (guiExe != null) {
			    // The MEP application starts only after the GUI process has started. Its failure
			    // is logged but does not change the returned result.
			    m_GuiProcess = launchGuiApp(guiExe, m_guiLaunchData, "GUI-APP");
			    bStarted = (m_GuiProcess != null);
                if (bStarted) {
                    if (m_mepLaunchData != null && mepExe != null) {
                        m_mepProcess = launchGuiApp(mepExe, m_mepLaunchData, "MEP-APP");
                        if (m_mepProcess == null) {
                            logger.error("Failed to start MEP-application, unit communication problem.");
                        }
                    }
                    // Replaces the previous launch's listener on the unit.
                    if (m_unit != null)
                        m_unit.removeEventListener(m_unitListener);
                    m_unit = dentalUnit;
                    m_unitListener = new DentalUnitEventListener() {
                        @Override
                        public void eventReceived(DentalUnitEvent ev) {
                            if (ev.getType() == DentalUnitEvent.Types.CONNECTION_LOST) {
                                logger.warn("Dental Unit Connection lost, killing running gui-process");
                                killemAll();
                            }
                        }
                    };
                    dentalUnit.addEventListener(m_unitListener);
                    // Opened only after the GUI process exists, because the poll loop runs only
                    // while isAppOpen() is true.
                    openControlSocket(m_ctrlPort);
                }
			}
			else {
			    logger.fatal("Cannot find executable, cannot launch gui app.");
			    bStarted = false;
			}
		} catch (IOException e) {
			logger.warn("Failed to launch new gui process: " + e.getMessage(),
					e);
		}


		return bStarted;
	}

	private void killemAll() {
	    killProcess(m_GuiProcess);
	    killProcess(m_mepProcess);
        synchronized (this) {
            closeSocket(m_controlSocket);
            m_controlSocket = null;
            // Clearing the GUI process makes isAppOpen() false. This ends the control socket poll
            // loop and lets a new launch proceed.
            m_GuiProcess  = null;
        }
	}

	private void openServerSocket() throws IOException {

		logger.info("Opening PlanGui Server Socket to port " + m_listenPort);
		// Create a new ServerSocket - will throw exception on failure
		m_serverSocket = new ServerSocket(m_listenPort);
		// A timeout of zero makes accept() block with no limit, so this loop ends only when
		// accept() throws, for example once the server socket has been closed.
		m_serverSocket.setSoTimeout(0); // 0 means never timeout

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {

						// Accept an incoming connection from tight VNC viewer
						// :
						// This should return a socket to communicate with
						// message sender. After that receive socket is
						// processed by message broker.
						//
						Socket recSock = m_serverSocket.accept();
						if (recSock != null) {
							logger
									.info("Received connection attempt to PlanGui Server Socket");
							if (m_msgBroker != null) {
								// When the broker accepts, it owns the socket from then on. When
								// it refuses, the socket is closed here so it does not linger.
								boolean bStarted = m_msgBroker
										.communicate(recSock);

								if (!bStarted) {
									logger
											.warn("VncLauncher: MsgBroker refused connection, closing socket");
									closeSocket(recSock);
								}
							} else {
								logger
										.warn("VncLauncher: Internal error: no message broker, cannot start communication!");
								closeSocket(recSock);
							}
						}
					}
				} catch (IOException e) {
					logger
							.trace("VncLauncher: server socket closed? or some other exception.");
					logger.debug(e.toString(), e);
				} finally {
					// The accept loop has ended on its own here, so the socket is closed and the
					// flag cleared, which makes the next launch reopen it. If closeServerSocket()
					// already ran, the flag is false and this is skipped.
					if (m_socketOpen)
						closeServerSocket();
				}
			}
		});
		t.start();
	}

	private void closeServerSocket() {
		try {
			if (m_serverSocket != null) {
				logger.info("VncLauncher: Closing Server Socket");
				m_serverSocket.close();
				m_serverSocket = null;
				m_socketOpen = false;
			}
		} catch (IOException e) {
			logger.warn("VncLauncher: failed to close server socket: "
					+ e.getMessage(), e);
		}
	}

	private static void closeSocket(Socket sock) {
		try {
			if (sock != null) {
				sock.close();
			}
		} catch (IOException e) {
			logger.warn("VncLauncher: failed to close socket: "
					+ e.getMessage());
		}
	}

	/**
	 * Called in order to verify that tightVnc application has been succesfully
	 * started.
	 */
	public boolean isAppOpen() {
		if (m_GuiProcess != null){
			return true;
		} else
			return false;
	}

	private void addRomexisShutdownHook() {
		Runtime rt = Runtime.getRuntime();
		Thread t = new Thread() {
			public void run() {
				// Runs at JVM exit. Processes and sockets are cleaned up only when a GUI process
				// is still held.
				if (m_GuiProcess != null) {
					logger.info("Exiting app, killing running gui-process");
	                killemAll();
	                closeServerSocket();
					logger.info("Process killed, exiting app..");
				} else {
					logger.info("Exiting app without any running processes..");
				}
			}
		};
		rt.addShutdownHook(t);
	}

	private boolean addWindowListener() {

		return false;
	}

	private void addComponentListenerIfNecessary(JComponent component) {
	}

	// Send control command to real gui application :
	private synchronized void sendControlCmd(short cmd, short x, short y) {
		// Commands are dropped until the control socket poll has connected.
		if (m_controlSocket != null && m_guiLaunchData != null) {
			try {
				// Create control array :
				byte arr[] = LaunchData.getControlCmd(cmd, x, y);
				// Send control array :
				OutputStream out = m_controlSocket.getOutputStream();
				out.write(arr);
				out.flush();
			} catch (IOException e) {
				logger.warn("Failed to send control cmd ", e);
			}

		}
	}

	private short[] getGuiPosition() {
		short xy[] = new short[2];
		if (m_parentFrame != null) {
			try {
				Point parentP = m_parentFrame.getLocationOnScreen();
				// The parent's screen location is shifted by the fixed offsets: a parent at (100,
				// 50) gives (187, 181). The short cast wraps values above 32767.
				xy[0] = (short) (parentP.x + GUI_OFFSET_X);
				xy[1] = (short) (parentP.y + GUI_OFFSET_Y);
			} catch (Exception e) {
				logger.warn("DESIGN PROBLEM", e);
			}
		}
		return xy;
	}

	private void openControlSocket(final int port) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				Socket socket = null;

				// Retries every 500 ms until a connection succeeds or the GUI process is cleared.
				while (isAppOpen()) {
					logger.info("Trying to open control socket to port " + port);
					socket = null;
					try {
						socket = new Socket("127.0.0.1", port);
					}
					catch (IOException e) {
					    logger.debug(e.toString(), e);
                    }
					if (socket == null || !socket.isConnected()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							logger.debug(e.toString(), e);
						}
					}
					else {
						// A socket connected after killemAll() is closed, not kept.
						synchronized (VncLauncher.this) {
							if (isAppOpen())
								m_controlSocket = socket;
							else
								closeSocket(socket);
						}
						logger.info("Control socket connected to port " + port
								+ ". exiting poll loop.");
						break;
					}
				}
			}
		});
		t.start();
	}

	private Process launchGuiApp(File exe, LaunchData data, String name){
		Process appProcess = null;

        try {
            String cmdArray[] = data.getLaunchCmd(exe.getAbsolutePath());
            String strCmdLine = "";
            for (String str : cmdArray) {
                strCmdLine = strCmdLine + str + " ";
            }
            logger.info("Launching gui-process, cmd: " + strCmdLine);

            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmdArray);
            // The process runs with the executable's own folder as its working directory.
            String homeDir = exe.getParent();
            builder.directory(new File(homeDir));
            // Merging stderr into stdout lets one reader thread drain both streams.
            builder.redirectErrorStream(true);
            appProcess = builder.start();
            // Create a thread for dumping the standard and error outputs from
            // the gui process
            // This is to keep pipe buffer from filling up !
            ReaderThread t = new ReaderThread(appProcess, name);
            t.start();
        } catch (IOException e) {
            logger.warn("Failed to launch gui process: ", e);
        }
        return appProcess;
	}

    private static void killProcess(Process p){
        if (p != null) {
            p.destroy();
        }
    }

	/**
	 *
	 * Logs the output of a launched process until it ends.
	 *
	 */
	class ReaderThread extends Thread {

		Process m_process;
		String m_name;

		public ReaderThread(Process p, String name) {
			m_process = p;
			m_name = name;
		}

		public void run() {
			String line;
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(m_process
						.getInputStream()));
				// readLine() returns null once the process closes its output. waitFor() then waits
				// for the exit; a GUI process still held is then cleaned up as on a lost connection.
				while ((line = br.readLine()) != null) {
					logger.info(m_name + ">> " + line);
				}
				br.close();
				try {
					m_process.waitFor();
				} catch (InterruptedException e) {
				    logger.debug(e.toString(), e);
				}
				if (m_process == m_GuiProcess)
					killemAll();
			} catch (IOException e) {
				logger.warn("Exception at read thread for process : " + m_name
						+ ". " + e.getMessage(), e);
			}
			logger.info("Read thread finished for process : " + m_name);
		}
	}

}// End class
