/*
 * Runs a proxy that talks to one dental unit over ethernet and publishes itself to remote clients
 * through an RMI registry it creates on the local host. The constructor reads the settings into
 * inherited fields and stores whether the required ones were present. connect must be called next:
 * it creates the registry, opens the unit link, binds the proxy under a fixed name, clears the
 * unit lock and may start an auto-connect thread. close undoes these steps. main builds a default
 * argument set and starts a proxy with it.
 */
package fenvemex;

import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import quasatro.ProxyMain;

import lanvalin.MultiProxyArg;

public class LocalDentalUnitProxyImpl extends DentalUnitProxyImpl
{
	// logger
	private static final Logger logger = Logger.getLogger( LocalDentalUnitProxyImpl.class );
	
	/**
	 * Full RMI URL built by connect. It is set only after Naming.rebind succeeds, so close unbinds
	 * only a name that was really bound.
	 */
	private String m_bindedRmiName = null;
	/**
	 * Registry created by connect on m_IPPort. It is kept so that close can unexport it and free
	 * the listen port.
	 */
	private Registry m_registry = null;
	/**
	 * Result of init. connect only logs an error and returns when this is false, so bad arguments
	 * never throw from the constructor.
	 */
	private boolean m_initOk = false;
		
	/**
	 * With -playback the record file is set to an empty string, so unit traffic is replayed from
	 * the named file rather than recorded. init runs afterwards and does not touch either file
	 * field.
	 */
	public LocalDentalUnitProxyImpl(String[] args) throws RemoteException
	{
		/*	if -playback is set, the unit traffic is played back from that file
		*	instead of being recorded	 */
		String pname = getArgWithString(args,"-playback");
		if (pname != null)
		{
			m_PlaybackFile = pname;
			m_RecordFile = "";
		}
		m_initOk = init(args);
	}

	public void connect(String[] args) throws Exception
	{
		if(!m_initOk)
		{
			logger.error("Init failed, invalid proxy arguments. cannot start planlink proxy");
			return;
		}
                
		try
		{                
                    // so we create local rmi-registry and bind server object to it
                    logger.info("LocalDentalUnitProxy: creating rmi-registry to port: " + m_IPPort);
                    // The registry has to exist before Naming.rebind below, which contacts a
                    // registry at this host and port. If the port is already in use,
                    // createRegistry throws and the catch block rethrows it.
                    m_registry = LocateRegistry.createRegistry(m_IPPort);
                    
                    m_CompactUnitComm = null;
                    // init always sets m_useEthernet to true, so with the settings read here the
                    // ethernet branch is the one taken.
                    if(m_useEthernet)
                    {
                        logger.info("LocalDentalUnitProxy: creating new ethernet comm");

                        m_CompactUnitComm =
                            new CompactUnitEtherComm(this);
                        // The unit address is passed as "ip:port"; an adapter-ip of host with the
                        // default adapter port gives "host:10001".
                        String address = m_EthernetIP + ":" + Integer.toString(m_EthernetPort);
                        
                        m_CompactUnitComm.talkToUnit(address, m_RecordFile, m_PlaybackFile);								
                    }		
                    else // use serial port
                    {
                        m_CompactUnitComm =
                            new CompactUnitComm(this);
                        m_CompactUnitComm.talkToUnit(m_CommPort, m_RecordFile, m_PlaybackFile);
                    }

                    String host = InetAddress.getLocalHost().getHostAddress();

                    // With the default listen port this gives "//<local
                    // address>:6811/garrerex-proxy". The port is the same one the registry was
                    // created on, and rebind replaces any object already bound under that name.
                    String rminame="//"+host+":"+m_IPPort+"/"+"garrerex-proxy";
                    Naming.rebind(rminame, this);	// bind name
                            
                    m_bindedRmiName = rminame;

                    logger.info("PlanLink-proxy: Dental Unit   " + m_DentalUnitName + "   initialised successfully");
                    // The unit is unlocked (state 0, the value releaseUnitLock also uses) only
                    // after the bind succeeded.
                    setLockState(0);

                    // auto reconnect thread
                    if(getArg(args, "-noautoconnect") == null)
                    {
                        // The thread runs tryToAutoConnect toward the console server that init
                        // registered with addAutoConnectTo. Passing -noautoconnect skips it.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                tryToAutoConnect();
                            }
                        }, "AutoconnectThread");

                        t.start();
                    }
		}
		catch( Throwable e )
		{
			logger.error("PlanLink-proxy failed to initialize. Check configuration file and application parameters");
			logger.debug(e.toString(), e);
			// Every Throwable is caught so that the failure is logged, then rethrown unchanged, so
			// callers still see the original Exception or Error.
			if(e instanceof Exception)
			{
				throw (Exception) e;
			}
			else if(e instanceof Error)
			{
				throw (Error) e;
			}
		}
	}
	
	/**
	 * Steps run in this order: stop auto-connecting, close the unit link, unbind the name, then
	 * unexport the proxy and the registry. A failure in one step is logged and does not stop the
	 * later ones.
	 */
	public void close()
	{
		logger.trace("LocalDentalUnitProxy, close called");
			
		// this will make the autoconnect threads to exit
		m_keepAutoConnecting = false;
			
		// m_CompactUnitComm is still null when connect returned early or failed before the link
		// was created.
		if(m_CompactUnitComm != null)
		{
			m_CompactUnitComm.close();
		}

		// remove binding
		try
		{
			if(m_bindedRmiName != null)
			{
				Naming.unbind(m_bindedRmiName);
			}
		}
		catch(NotBoundException e)
		{
			logger.warn("LocalDentalUnitProxy: close: name was not binded! name: " +
					m_bindedRmiName);
		}
		catch(Exception e)
		{
			logger.warn("LocalDentalUnitProxy: close: failed to unbind name: " +
					m_bindedRmiName + " " + e.getMessage());
		}

		// unexport the object and the registry, which frees its port
		try
		{
			// Passing true unexports even while remote calls are in progress. The registry is
			// unexported too, so a later connect can create a new registry on the same port.
			UnicastRemoteObject.unexportObject(this, true);
			if(m_registry != null) UnicastRemoteObject.unexportObject(m_registry, true);
		}
		catch(NoSuchObjectException e)
		{
			logger.warn("LocalDentalUnitProxy: close: failed to unexport object: " + e.getMessage());
		}

		// ensure that gc call for unreferenced object happens
		System.gc();
			
		logger.trace("LocalDentalUnitProxy, close finished, threads should exit now.");
	}
	
	/**
	 * Reads the proxy settings from the arguments.
	 * @return true if ok, false if failed.
	 */
	private boolean init(String[] args)
	{		
		// init resets these fields to defaults before parsing, so a value read from the arguments
		// replaces the default.
		m_useEthernet = true;	// this proxy just supports ethernet
		m_IPPort = 6811;
		m_EthernetPort = 10001;
		m_EthernetIP = null;
		m_DentalUnitName = null;

		// for autoconnecting to console server
		String serverAddr = "localhost";
		int serverPort = 6812;
                
		for(int n = 0; n < args.length; n++)
		{
			String arg = args[n];

			// Matching is by prefix and each value is parsed from the whole argument by
			// MultiProxyArg. An argument that matches no prefix is ignored.
			if(arg.startsWith("server-ip"))
			{
				serverAddr = MultiProxyArg.parseValue(arg);
			}
			else if(arg.startsWith("server-port"))
			{
				serverPort = MultiProxyArg.parseIntValue(arg);
			}
			else if(arg.startsWith("proxy-listen-port"))
			{
				m_IPPort = MultiProxyArg.parseIntValue(arg);
			}
			else if(arg.startsWith("adapter-ip"))
			{
				// ip address
				m_EthernetIP = MultiProxyArg.parseValue(arg);
			}
			else if(arg.startsWith("adapter-port"))
			{
				// port number
				m_EthernetPort = MultiProxyArg.parseIntValue(arg);
			}
			else if(arg.startsWith("unitname"))
			{
				m_DentalUnitName = MultiProxyArg.parseValue(arg);
			}
		}
		
		// console server address
		addAutoConnectTo(serverAddr, serverPort);	

		// all necs values read?
		boolean initOk = false;

		// The unit name and adapter IP have no defaults, so both must be given. The ports fall
		// back to 6811, 10001 and 6812. For example, omitting unitname makes init return false and
		// connect refuse to start.
		if(m_DentalUnitName != null && serverAddr != null && m_EthernetIP != null)
		{
			initOk = true;
		}

		return initOk;
	}

        // debug only
        static LocalDentalUnitProxyImpl m_debugProxy;

	/**
	 * Configures log4j from log4j.properties, installs the security manager, then creates the
	 * proxy and connects it with the combined arguments.
	 */
	public static void main(String argv[])
	{
		PropertyConfigurator.configure("log4j.properties");
                        
		// security manager
		ProxyMain.installSecurityManager();

                // debug args
                String[] newArgs = new String[6 + argv.length];
                // n ends at 6, matching the six default entries, so argv is copied right after
                // them and fills the array exactly.
                int n = 0;

                MultiProxyArg arg = new MultiProxyArg("adapter-ip", "172.26.200.9");
                newArgs[n++] = arg.toString();
                arg = new MultiProxyArg("adapter-port", 10001);
                newArgs[n++] = arg.toString();
                arg = new MultiProxyArg("proxy-listen-port", 6981);
                newArgs[n++] = arg.toString();
                arg = new MultiProxyArg("server-ip", "localhost");
                newArgs[n++] = arg.toString();
                arg = new MultiProxyArg("server-port", 6812);
                newArgs[n++] = arg.toString();
                arg = new MultiProxyArg("unitname", "LocalDentalUnitProxy!");
                newArgs[n++] = arg.toString();
                // key=value settings of the command line come last and override the ones above
                System.arraycopy(argv, 0, newArgs, n, argv.length);

		boolean debugStop = false;
		try
		{
			Thread t = new Thread(new Runnable() {
				public void run() {
					try
					{
						Thread.sleep(10000);
					}
					catch(InterruptedException e)
					{
						logger.debug(e.toString(), e);
					}
					logger.info("Exiting");
					m_debugProxy.close();
				}
			}, "DebugStopThread");

			if(debugStop)
			{
				t.start();
			}

                        // run proxy
                        m_debugProxy = new LocalDentalUnitProxyImpl(newArgs);
                        m_debugProxy.connect(newArgs);
		}
		catch(Exception e)
		{
			logger.debug(e.toString(), e);
		}
	}
}
