/*
 * Runs an RMI remote object that stands between one dental unit and remote client applications.
 * The constructor reads an XML configuration file and command-line flags, then opens a link to the
 * unit (Ethernet or serial), binds itself in a local RMI registry, unlocks the unit and may then
 * enter the auto-connect loop. Remote clients obtain ProxyConnectionImpl objects through
 * getConnection, and each unit message arriving via sendMessage is pushed to every open
 * connection. Key presses from clients are handed to the unit link through fields guarded by
 * m_KeySema4. The auto-connect loop tells configured hosts over TCP that the proxy is listening,
 * with randomized backoff between attempts.
 */
package fenvemex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import garrerex.UnitConnection;

import quasatro.ProxyMain;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;
import obmenix.ProxyConnection;

import lanvalin.DentalUnitProxy;

/**
 * RMI-exported proxy whose state is filled partly by readConfiguration and partly by the unit link
 * calling back into unitConnected, unitConnectionLost, sendMessage and fillInKeypadCode.
 */
public class DentalUnitProxyImpl extends UnicastRemoteObject
implements DentalUnitProxy {

	private static final Logger logger = Logger.getLogger(DentalUnitProxyImpl.class);

	/**
	 * Seeded from System.nanoTime and used only by calcTryTime to randomize auto-connect delays.
	 */
	private Random m_RandomGen = new Random(System.nanoTime());

	/**
	 * Set by initTerminalMode and cleared by exitTerminalMode, so a second initTerminalMode call
	 * returns false until the mode is exited.
	 */
	private boolean m_InTerminalMode;

	/**
	 * True between unitConnected and unitConnectionLost; the auto-connect loop only tries to
	 * connect while it is true.
	 */
	private boolean m_UnitCommOk = false;
	protected CompactUnitComm m_CompactUnitComm;

	/**
	 * Open client connections; every access synchronizes on this list because RMI threads, the
	 * unit link and the auto-connect loop all use it.
	 */
	private LinkedList<ProxyConnectionImpl> m_Connections =
		new LinkedList<ProxyConnectionImpl>();
	/**
	 * Reference ids announced to a host that has not yet called getConnection; an id stays here
	 * until that call arrives or PENDING_TIMEOUT expires.
	 */
	private LinkedList<Integer> m_PendingAutoconnections =
		new LinkedList<Integer>();

	/**
	 * Milliseconds an announced reference id stays pending before the loop may announce it again.
	 */
	private static final long PENDING_TIMEOUT = 5000;

	/**
	 * Key state handed from pressKey or releaseKey to fillInKeypadCode; these fields are read and
	 * written only while holding m_KeySema4.
	 */
	private int m_KeyCode = 0;
	private int m_KeyDownTime;
	private ProxyConnection m_KeyOwner;
	private Object m_KeySema4 = new Object();
	/**
	 * True while a key change has been recorded but not yet copied into an outgoing message by
	 * fillInKeypadCode.
	 */
	private boolean m_KeyPending;
	
	/**
	 * Lock state applied by the shutdown hook; only 0 or 1 is ever stored, and it starts at 0.
	 */
	private int m_iDefaultLockState = 0;

	/**
	 * Serial port name from the comm-port element; this field is static, so all instances share
	 * it.
	 */
	protected static String m_CommPort = "";
	protected String m_RecordFile = "";
	protected String m_PlaybackFile = "";

	/**
	 * Starts as the host name and is replaced by the dental-unit element's name attribute when
	 * present.
	 */
	protected String m_DentalUnitName = "";
	
	/**
	 * Turned on only when the ethernet-adapter element has a non-empty ip attribute; it then
	 * decides which unit link the constructor creates.
	 */
	protected boolean m_useEthernet = false;
	protected String m_EthernetIP = null;
	protected int m_EthernetPort;
	
	/**
	 * Condition of the tryToAutoConnect loop, which sets it to true on entry.
	 */
	protected boolean m_keepAutoConnecting = true;

	/**
	 * Get the port number where the proxy can be contacted.
	 * @return IP port number.
	 */
	@Override
	public int getPort() {
		return m_IPPort;
	}
	
	/**
	 * Registry and listening port, set by the listen-to element (6811 when its port attribute is
	 * missing or empty).
	 */
	protected int m_IPPort;
	/**
	 * Hosts allowed to call through RMI; empty means every caller is accepted, and the port of
	 * each entry is not checked.
	 */
	private LinkedList<HostPortPair> m_AcceptList =
		new LinkedList<HostPortPair>();
	/**
	 * Hosts that the auto-connect loop announces the proxy to, one reference id per entry.
	 */
	private LinkedList<HostPortPair> m_AutoConnectList =
		new LinkedList<HostPortPair>();

	/**
	 * Host and port from the configuration, plus a reference id that links an auto-connect
	 * announcement to the getConnection call it should trigger.
	 */
	protected static class HostPortPair {
		private String m_Host;
		private int m_Port;
		private int m_RefID;

		/**
		 * Shared by all instances; each new pair takes the next number starting at 1, so ids of
		 * accept and auto-connect entries never repeat.
		 */
		static int m_RefIdGenerator = 1;

		public HostPortPair(String h, int p) {
			m_Host = h;
			m_Port = p;
			m_RefID = m_RefIdGenerator++;
		}

		public String getHost() {
			return m_Host;
		}

		public int getPort() {
			return m_Port;
		}

		public int getRefID() {
			return m_RefID;
		}
		@Override
		public String toString() {
			return  m_Host + ":" + m_Port;
		}
	}

	/**
	 * Return enviromental information about this DentalUnitProxy
	 */
	@Override
	public String toString() {
		return "<DentalUnitProxyImpl," + m_DentalUnitName + "," + m_IPPort + ">";
	}

	/**
	 * Get the name assigned to the dental unit.
	 */
	public String getUnitName() {
		return m_DentalUnitName;
	}

	protected void sendMessage(byte[] b) {
		// Called by CompactUnitComm to send units messages to ProxyConnectionImpl.

		// Feed the message to the application.
		synchronized (m_Connections) {
			// The same byte array b is handed to every open connection in list order while the
			// list lock is held.
			for (ProxyConnectionImpl c : m_Connections)
				c.pushMessage(b);
		}
	}

	/**
	 * Must be called while holding m_KeySema4; if a key change is still unsent it waits at most
	 * once, up to 500 ms, for fillInKeypadCode to notify, then reports whether the change is still
	 * pending.
	 */
	private boolean keyPending() {
		if( m_KeyPending ) {
			try {
				m_KeySema4.wait(500);
			} catch (InterruptedException e) {
				// no problem
			}
		}
		return m_KeyPending;
	}

	/**
	 * A press is refused while an earlier change is unsent, or while another connection owns the
	 * key; the owner may press again to replace its own key. On success the change is queued for
	 * the next fillInKeypadCode.
	 */
	boolean pressKey(ProxyConnection src, int key, int time) {
		synchronized (m_KeySema4) {
			if (keyPending() || !(m_KeyOwner == null || m_KeyOwner == src)) {
				return false;
			} else {
				m_KeyOwner = src;
				m_KeyCode = key;
				m_KeyDownTime = time;
				m_KeyPending = true;
				return true;
			}
		}
	}

	/**
	 * Only the owning connection can release, and only once no earlier change is pending; the
	 * release is queued as key code 0 with time 0 so the next outgoing message carries it.
	 */
	void releaseKey(ProxyConnection src) {
		synchronized (m_KeySema4) {
			if (keyPending() || m_KeyOwner != src) {
				return;
			}
			m_KeyOwner = null;
			m_KeyCode = 0;
			m_KeyDownTime = 0;
			m_KeyPending = true;
		}
	}

	/**
	 * Set if the X-Rays for the dental unit should be locked (Disabled) or unlocked (enabled).
	 * @param lockState 1 to lock the unit and 0 to unlock the unit.
	 */
	public void setLockState(int lockState) {
		// Any value other than 0 or 1 is silently ignored.
		if (lockState == 1 ||
			lockState == 0)
			m_CompactUnitComm.setLockState(lockState);
	}
	
	/**
	 * Set the initial state for lock.
	 * @param lockState 1 to lock the unit and 0 to unlock the unit.
	 */
	public void setDefaultLockState(int lockState) {
		if (lockState == 1 ||
			lockState == 0)
			m_iDefaultLockState = lockState;
	}
	
	/** Returns the default lock state of the unit */
	public int getDefaultLockState() {
		return m_iDefaultLockState;
	}
	
	/**
	 * Set user name, password and unit configuration settings
	 */
	public void setSettings(CompactUserSettings userSettings, CompactConfigurationSettings confSettings){
		m_CompactUnitComm.sendUserSettingsToUnit(userSettings, confSettings);		
	}

	/**
	 * Called with the outgoing message buffer, which must be at least 8 bytes long: byte 6 gets
	 * the key code and byte 7 the time divided by 50 (1000 becomes 20), truncated to a byte.
	 * Clearing the pending flag and notifying lets waiting pressKey and releaseKey calls proceed.
	 */
	protected void fillInKeypadCode(byte[] b) {
		synchronized (m_KeySema4) {
			b[6] = (byte) m_KeyCode;
			b[7] = (byte)(m_KeyDownTime / 50);
			m_KeyPending = false;
			m_KeySema4.notifyAll();
		}
	}


	protected void addAutoConnectTo(String host, int port) {
		m_AutoConnectList.add(new HostPortPair(host, port));
	}

	private void addAcceptFrom(String host, int port) {
		m_AcceptList.add(new HostPortPair(host, port));
	}

	/**
	 * Finds a flag and returns the argument after it, blanking both entries so later scans skip
	 * them; returns null when the flag is absent.
	 */
	protected static String getArgWithString(String args[], String arg) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && args[i].equals(arg)) {
				args[i] = "";
				String temps = args[i + 1];
				args[i + 1] = "";
				return temps;
			}
		}
		return null;
	}

	/**
	 * Returns the flag itself when present and null otherwise, so callers only test for null.
	 */
	protected static String getArg(String args[], String arg) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && args[i].equals(arg)) {
				return arg;
			}
		}
		return null;
	}

	/**
	 * Get a new connection from the proxy.
	 * @param refid
	 * @return a new ProxyConnection.
	 * @throws RemoteException
	 */
	@Override
	public UnitConnection getConnection(int refid) throws RemoteException {
		logger.trace("ENTER DentalUnitProxyImpl.getConnection(" + refid + ")");
		// Refuses the call with AccessException when the RMI caller's host is not in the accept
		// list.
		if (!isAccepted()) {
			throw new AccessException("PlanLink-proxy: connection not accepted from this host");
		}
		ProxyConnectionImpl c = new ProxyConnectionImpl(refid, this);
		synchronized (m_Connections) {
			m_Connections.add(c);
		}
		// The new connection answers an earlier auto-connect announcement, so the id stops being
		// pending immediately instead of waiting for PENDING_TIMEOUT.
		if (isPending(refid)) {
			stopPending(refid);
		}
		logger.trace("EXIT DentalUnitProxyImpl.getConnection() == " + c);
		return c;
	}
	
	/**
	 * A caller through RMI is accepted if no accept-connection-from host is configured or it
	 * calls from one of those hosts.
	 */
	private boolean isAccepted() {
		// With no accept-connection-from entries configured, every caller is allowed.
		if (m_AcceptList.isEmpty())
			return true;
		InetAddress client;
		try {
			client = InetAddress.getByName(getClientHost());
		} catch (ServerNotActiveException e) {
			return true; // a call within this program, not through RMI
		} catch (UnknownHostException e) {
			return false;
		}
		for (HostPortPair hp : m_AcceptList) {
			try {
				// Addresses are compared after resolving both names, so a host name in the
				// configuration matches a caller arriving from its IP; entries that fail to
				// resolve are logged and skipped.
				if (InetAddress.getByName(hp.getHost()).equals(client))
					return true;
			} catch (UnknownHostException e) {
				logger.debug(e.toString(), e);
			}
		}
		return false;
	}

	/**
	 * Close a ProxyConnection.
	 * @param c The connection to be closed.
	 */
	void closeConnection(ProxyConnectionImpl c) {
		// The connection is closed before it leaves the list, so sendMessage can no longer push to
		// it once it is removed.
		logger.trace("ENTER DentalUnitProxyImpl.closeConnection(" + c + ")");
		c.close();
		synchronized (m_Connections) {
			m_Connections.remove(c);
		}
		logger.trace("ENTER DentalUnitProxyImpl.closeConnection()");
	}

	/**
	 * Closes and drops every connection under the list lock; used when the unit link is lost or
	 * the proxy is killed.
	 */
	private void closeAllConnections() {
		synchronized (m_Connections) {
			for (ProxyConnectionImpl c : m_Connections)
				c.close();
			m_Connections.clear();
		}
	}
	
	/**
	 * Check if there is a connection to the dental unit behind this proxy.
	 * @return True if there is an active connection to the dental unit,
	 * false otherwise.
	 * @throws RemoteException
	 */
	@Override
	public boolean isUnitConnected() throws RemoteException {
		return m_UnitCommOk;
	}

	protected void unitConnected() {
		m_UnitCommOk = true;
		logger.info("PlanLink-proxy: Connection to Dental Unit established");
	}

	/**
	 * Clients lose their connections as soon as the unit link drops; the auto-connect loop will
	 * announce again once unitConnected sets the flag back.
	 */
	protected void unitConnectionLost() {
		m_UnitCommOk = false;
		closeAllConnections();
		logger.info("PlanLink-proxy: Connection to Dental Unit lost");
	}

	/**
	 * Kill this proxy instance.
	 */
	public void killProxy() {
		// Closes the unit link before the client connections, so no further unit messages reach
		// them.
		m_CompactUnitComm.close();
		closeAllConnections();
	}

	/**
	 * Get the version of the PlanLink-Proxy.
	 * @return version string
	 */
	@Override
	public String getVersion() {
		return "4.3.1.0.R";
	}

	/**
	 * Constructor for the dental unit proxy.
	 */
	public DentalUnitProxyImpl() throws RemoteException {
	}
	
	/**
	 * Order matters: configuration sets the port, link type and names used below; the flags
	 * -record and -playback name files for the unit link; -noautoconnect skips the auto-connect
	 * loop.
	 */
	public DentalUnitProxyImpl(String[] args, File configFile) throws RemoteException{
		
		logger.info("PlanLink Proxy  - version " + getVersion());
		logger.info("Copyright (c) 2005-2008 Example Corp");

		String host;
		String rminame;

		String rname = null;
		String pname = null;

		// Runs first because m_IPPort, m_useEthernet, m_CommPort and the host lists below all come
		// from the configuration.
		readConfiguration(configFile);
		
		rname = getArgWithString(args, "-record");
		if (rname != null)
			m_RecordFile = rname;

		// Playback wins over recording: when -playback is given, any -record file is discarded.
		pname = getArgWithString(args, "-playback");
		if (pname != null) {
			m_PlaybackFile = pname;
			m_RecordFile = "";
		}
		
		// Initialize.
		try {
			// The registry is created in this process on the configured port, so Naming.rebind
			// below must use the same port.
			LocateRegistry.createRegistry(m_IPPort);
			m_CompactUnitComm = null;
			
			// The Ethernet link is addressed as ip:port; otherwise the serial port name is used.
			if(m_useEthernet) {
				
				m_CompactUnitComm = new CompactUnitEtherComm(this);
				String address = m_EthernetIP +":"+ Integer.toString(m_EthernetPort);
				m_CompactUnitComm.talkToUnit(address, m_RecordFile, m_PlaybackFile);
				
			} else {
				
				m_CompactUnitComm = new CompactUnitComm(this);
				m_CompactUnitComm.talkToUnit(m_CommPort, m_RecordFile, m_PlaybackFile);
				
			}

			host = InetAddress.getLocalHost().getHostAddress();
			// Clients look the proxy up under this name, built from the local host address, for
			// example //host:6811/garrerex-proxy.
			rminame = "//" + host + ":" + m_IPPort + "/" + "garrerex-proxy";
			Naming.rebind(rminame, this);

			logger.info("PlanLink-proxy: Dental Unit   " +
				m_DentalUnitName + "   initialised successfully");

			// Add a ShutdownHook in order to lock unit when proxy terminates.
			addShutdownHook();
			
			// The unit is always unlocked at startup; the default lock state is applied only at
			// shutdown.
			setLockState(0);

			// Start up autoconnect.
			if (getArg(args, "-noautoconnect") == null) {
				// tryToAutoConnect loops on this thread, so the constructor does not return until
				// that loop ends.
				tryToAutoConnect();
			}

		}
			
		catch (IOException e) {
			// Any IOException, including a registry or bind failure, is only logged; the
			// constructor still returns, and later steps in the try block are skipped.
			logger.warn("PlanLink-proxy failed to initialize. Check configuration file and application parameters", e);
		}

	}

/**
 * Registers a JVM shutdown hook that applies m_iDefaultLockState to the unit; failures while
 * registering or running it are logged at trace level only.
 */
private void addShutdownHook() {
		try{
			    // try to lock inside shutdownhook
				Thread lockThread = new Thread(new Runnable(){
				@Override
				public void run(){
					try {
						m_CompactUnitComm.setLockState(m_iDefaultLockState);
						if (m_iDefaultLockState != 0) logger.info("Locking Unit at shutdown.");
						// The hook thread stays alive one more second after sending the lock
						// state, which delays JVM exit by that long.
						Thread.sleep(1000);
					} catch (Exception e) {
						logger.trace("Exception while locking unit on shutdown.", e);
					}
				}});
				Runtime rt = Runtime.getRuntime();
				rt.addShutdownHook(lockThread);
			}
			catch(Exception e) {
				logger.trace("DentalUnitProxyImpl: Exception while adding shutdownHook", e);
			}
	}

	/**
	 * A missing or empty attribute yields the default, which may itself be null.
	 */
	private static String getStringAtt(Attributes atts, String name, String deflt) {
		String val = atts.getValue(name);
		if (val == null || val.equals("")) val = deflt;
		return val;
	}

	/**
	 * Parses the attribute or the default; a non-numeric value throws NumberFormatException, which
	 * ends parsing in readConfiguration.
	 */
	private static int getIntAtt(Attributes atts, String name, int deflt) {
		return Integer.parseInt(getStringAtt(atts, name, Integer.toString(deflt)));
	}

	/**
	 * Falls back to "un-specified" when the local host name cannot be found.
	 */
	private static String getComputerName() {
		String name = null;
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			name = inetAddress.getHostName();
		} catch (UnknownHostException e) {
			logger.warn("DentalUnitProxyImpl: Failed to get Computer Name");
		}
		if (name == null) name = "un-specified";
		return name;
	}

	/**
	 * Parses the configuration with SAX, setting fields as each element starts. Any failure,
	 * including a missing file or a bad number, is logged; fields set before the failure keep
	 * their values and later elements are not read.
	 */
	private void readConfiguration(File file) {
		try {
			final String defaultName = getComputerName();
			m_DentalUnitName = defaultName;

			FileInputStream ins = new FileInputStream(file);
			SAXParserFactory f = SAXParserFactory.newInstance();
			// Do not resolve external entities in the configuration file.
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser p = f.newSAXParser();
			XMLReader r = p.getXMLReader();
			r.setContentHandler(new DefaultHandler() {
				@Override
				public void startElement(String ns, String ln, String qn,
						Attributes atts) {
					// Elements are matched by qualified name; each repeated accept-connection-from
					// or auto-connect-to element adds one more list entry.
					if (qn.equals("dental-unit")) {
						m_DentalUnitName = getStringAtt(atts, "name", defaultName);
					}
					if (qn.equals("comm-port")) {
						m_CommPort = getStringAtt(atts, "name", "COM1");
					}
					if (qn.equals("listen-to")) {
						m_IPPort = getIntAtt(atts, "port", 6811);
					}
					if (qn.equals("accept-connection-from")) {
						addAcceptFrom(getStringAtt(atts, "ip-address", ""),
								getIntAtt(atts, "port", -1));
					}
					if (qn.equals("auto-connect-to")) {
						addAutoConnectTo(getStringAtt(atts, "ip-address", ""),
								getIntAtt(atts, "port", 12345));
					}
					
					if (qn.equals("ethernet-adapter")) {
					
						// The ip attribute defaults to null, so an adapter element without an ip
						// leaves Ethernet off.
						m_EthernetIP = getStringAtt(atts, "ip", null);
						m_EthernetPort = getIntAtt(atts, "port", 10001);
						
						if(m_EthernetIP != null && m_EthernetIP.length() > 0)
							m_useEthernet = true;
						
						}
				}
			});

			InputSource in = new InputSource(new BufferedReader(
					new InputStreamReader(ins)));
			// The file stream is closed whether or not parsing succeeds.
			try {
				r.parse(in);
			} finally {
				ins.close();
			}
		} catch (Exception e) {
			logger.warn("Reading configuration failed.", e);
		}
	}

	/**
	 * Scans open connections under the list lock for one carrying the given reference id.
	 */
	private boolean isConnected(int refid) {
		synchronized (m_Connections) {
			for (ProxyConnectionImpl pc : m_Connections) {
				if (pc.getRefID() == refid)
					return true;
			}
		}
		return false;
	}

	private boolean isPending(int refid) {
		synchronized (m_PendingAutoconnections) {
			return m_PendingAutoconnections.contains(refid);
		}
	}

	/**
	 * Marks the id as pending and starts a thread that clears it after PENDING_TIMEOUT unless
	 * getConnection has already done so.
	 */
	private void addPending(final int refid) {
		logger.trace("START PENDING= " + refid);
		synchronized (m_PendingAutoconnections) {
			m_PendingAutoconnections.add(refid);
		}
		Thread pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(PENDING_TIMEOUT);
				} catch (InterruptedException ex) {
					logger.debug(ex);
				}
				// An interrupted sleep still reaches this check, so the id can be cleared early.
				if (isPending(refid)) {
					stopPending(refid);
				}
			}
		});
		pollThread.start();
	}

	private void stopPending(int refid) {
		logger.trace("STOPPING PENDING= " + refid);
		synchronized (m_PendingAutoconnections) {
			m_PendingAutoconnections.remove(Integer.valueOf(refid));
		}
	}

	/**
	 * The bound is √2 raised to min(10, tryCnt + 1), truncated to whole units before times 1000:
	 * try 0 gives 1000 ms, try 1 gives 2000, try 3 gives 4000, and from try 9 on it stays at about
	 * 32000. The delay is a random value below that bound.
	 */
	private int calcTryTime(int tryCnt) {
		int n = (int) Math.pow(Math.sqrt(2), Math.min(10, tryCnt + 1)) * 1000;
		return m_RandomGen.nextInt(n);
	}

	/**
	 * Runs until m_keepAutoConnecting is false: with the unit link up, it waits a random backoff
	 * and then announces the proxy to every auto-connect host whose id is neither connected nor
	 * pending; otherwise it sleeps 5 seconds and checks again.
	 */
	protected void tryToAutoConnect() {
		int tryCount = 0;
		boolean firstAttempt = true;
		m_keepAutoConnecting = true;
		while (m_keepAutoConnecting) {
			if (m_UnitCommOk) {
				boolean connect = false;
				// Attempts are made only if at least one entry still lacks a connection and is not
				// pending.
				for (HostPortPair hp : m_AutoConnectList) {
					int refid = hp.getRefID();
					if (!isConnected(refid) && !isPending(refid)) {
						connect = true;
					}
				}
				if (connect) {
					int sleeptime = 0;
					try {
						// tryCount grows with each round that has entries to connect and is reset
						// by a successful announcement, so repeated failures lengthen the delays.
						sleeptime = calcTryTime(tryCount++);
						logger.info("PlanLink-proxy: trying to auto connect in "
								+ sleeptime + " ms");
						Thread.sleep(sleeptime);
					} catch (InterruptedException e) {
						// <no-op>
					}

					for (HostPortPair hp : m_AutoConnectList) {
						int refid = hp.getRefID();
						if (!isConnected(refid) && !isPending(refid)) {
							logger.info("PlanLink-proxy: trying to auto connect to " + hp);
							// The socket lives only long enough to send one line naming this host,
							// the RMI port and the reference id; the remote side is expected to
							// reply by calling getConnection with that id.
							try (Socket socket = new Socket()) {
								String host = InetAddress
								.getLocalHost().getHostAddress();

								String connString = "conn.establish: source=dentalunitproxy host="
									+ host
									+ " port="
									+ Integer.toString(m_IPPort)
									+ " refid="
									+ refid;

								// Socket stuff, closed once the connection string is sent
								final int TIMEOUT = 1000;
								socket.connect(new InetSocketAddress(hp.m_Host,hp.m_Port), TIMEOUT);
								PrintWriter writer = new PrintWriter(socket.getOutputStream());
								writer.println(connString);
								writer.flush();

								// Marking the id pending stops the loop from announcing it again
								// for PENDING_TIMEOUT, and the backoff restarts from the shortest
								// delay.
								addPending(refid);
								tryCount = 0;
							} catch (IOException e) {
								logger.warn("PlanLink-proxy: Auto connect to " + hp.m_Host + ":" + hp.m_Port + " failed.");
								logger.warn("If connecting to Romexis Server make sure Diagnostics are enabled in Romexis Configuration application. ");
								// The stack trace of a failed connect is logged only once per loop
								// run; later failures log the warning lines alone.
								if(firstAttempt){ //so that java.exception is not shown all the time in log file
									logger.debug(e.toString(), e);
									firstAttempt = false;
								}
							}
						}
					}
				} else {
					// Every configured host is connected or pending, so the loop waits 5 seconds
					// before checking again.
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						logger.debug(ex);
					}
				}
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
					logger.debug(ex);
				}
			}
		}
	}

	/** Implementation of terminal mode interface * */

	/**
	 * Tell the dental unit to enter the "terminal-mode".
	 * @throws RemoteException
	 */
	public boolean initTerminalMode() throws RemoteException {
		// Returns false without touching the unit if terminal mode is already active.
		if (m_InTerminalMode)
			return false;
		else {
			m_InTerminalMode = true;
			m_CompactUnitComm.initTerminalMode();
			return true;
		}
	}

	/**
	 * Send a message str to dental unit and get the reply.
	 */
	public byte[] talkToTerminal(byte[] line, boolean eatEcho,
			int msglen, int eomchr) throws RemoteException {
		return m_CompactUnitComm.talkToTerminal(line, eatEcho, msglen, eomchr);
	}

	/**
	 * Tell dental unit to exit terminal-mode.
	 */
	public void exitTerminalMode() throws RemoteException {
		// The flag is cleared only after the unit link returns, so an exception from
		// exitTerminalMode leaves the proxy marked as in terminal mode.
		m_CompactUnitComm.exitTerminalMode();
		m_InTerminalMode = false;
	}

	boolean isInTerminalMode() {
		return m_InTerminalMode;
	}

	/**
	 * Get the IP address of the unit proxy. The address includes the port number.
	 */
	public String getUnitAddress() {
		return getUnitAddress(true);
	}
	
	/** 
	 * Get the IP address of the unit proxy.
	 * @param includePort - Boolean variable indicating whether the port number should be included in the address 
	 */
	public String getUnitAddress(boolean includePort) {
		// Builds the local host address, appending ":" and m_IPPort when asked; returns null if
		// the local address cannot be found.
		try {
			StringBuilder address = new StringBuilder(InetAddress.getLocalHost().getHostAddress());
			
			if( includePort ) 
				address.append( new StringBuilder(":").append(m_IPPort).toString());
			
			return address.toString();
		} catch (UnknownHostException e) {
			logger.debug(e.toString(), e);
			return null;
		}
	}
	
	/**
	 * Returns the version of the boot loader.
	 */
	@Override
	public String getBootloaderVersion() {
		// Both boot loader values are read from ProxyMain rather than from this proxy's own state.
		return ProxyMain.getVersion();
	}
	
	/**
	 * Returns the code base reported by the boot loader.
	 */
	@Override
	public String getCodeBase() throws RemoteException {	
		return ProxyMain.getCodeBase();
	}

}
