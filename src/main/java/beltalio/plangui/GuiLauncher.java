/*
 * Starts an external GUI process, and optionally a second one, for the program and links its
 * windowing to the parent Swing frame. A single instance opens a loopback server socket once and
 * passes each incoming connection to PlanGuiMsgBroker. After a launch it polls until it can
 * connect to the application's control port, then sends minimize, restore and move commands worked
 * out from the frame's screen position. m_GuiProcess is the shared flag behind isAppOpen: it
 * blocks a second launch and keeps the poll loop running, and killemAll clears it when the unit
 * connection is lost, the GUI process exits or the JVM shuts down. Work is spread across the
 * accept thread, the poll thread, per-process reader threads, the shutdown hook and the Swing
 * event thread, and m_controlSocket is guarded by this object's monitor.
 */
package beltalio.plangui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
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
 * Starts external GUI applications and forwards window position and
 * minimize/restore commands to them over a control socket.
 */
public class GuiLauncher 
{
    private static final Logger     	logger              = Logger.getLogger(GuiLauncher.class);

    /**
     * Loopback port where launched applications connect; the connection is handed to the message
     * broker.
     */
    public static final int				DEFAULT_LISTEN_PORT = 6879;
    private int		  					m_listenPort		= DEFAULT_LISTEN_PORT;

    /**
     * Port on which the launcher connects to the application to send window commands; both ports
     * go to LaunchData.initialize so the application learns them.
     */
    public static final int				DEFAULT_CONTROL_PORT= 7000;
    private int		  					m_ctrlPort			= DEFAULT_CONTROL_PORT;

    /**
     * Added to the frame's screen location; a frame at (100, 50) places the GUI at (187, 181).
     */
    private static final int			GUI_OFFSET_X    	= 87;
    private static final int			GUI_OFFSET_Y    	= 131;
    
    /**
     * Command codes encoded by LaunchData.getControlCmd together with a position.
     */
    private static final short			CMD_MINIMIZE    	= 2;
    private static final short			CMD_RESTORE     	= 3;
    private static final short			CMD_MOVE        	= 4;
    
    private boolean						m_socketOpen		= false;

    private ServerSocket 	  			m_serverSocket 		= null;
    private boolean		  				m_windowListenerAdded = false;
    private PlanGuiComponentListener	m_compListener		= null;

    private Socket						m_controlSocket 	= null;


    /**
     * Volatile because the poll thread, reader threads and the shutdown hook read it outside any
     * lock.
     */
    private volatile Process 			m_GuiProcess;
    private Process		 				m_mepProcess;

    private PlanGuiMsgBroker  			m_msgBroker;

    private DentalUnit					m_unit				= null;
    private DentalUnitEventListener		m_unitListener		= null;

    private LaunchData					m_guiLaunchData		= null;
    private LaunchData					m_mepLaunchData		= null; // null if no mep-involved

    private boolean 		  			m_hookAdded     	= false;

    private static GuiLauncher 			m_instance      	= null;
    
    JFrame 								m_parentFrame 		= null;
    JComponent							m_parentComp		= null;
    

    private GuiLauncher(JFrame parent) 
    {
        m_parentFrame = parent;
    }

    /**
     * Only the first call's frame is kept; later parentFrame arguments are ignored.
     */
    public static GuiLauncher getInstance(JFrame parentFrame)
    {
        if (m_instance == null)
        {
            m_instance = new GuiLauncher(parentFrame);
        }

        return m_instance;
    }


    /**
     * Launches without a secondary application.
     */
    public boolean launch(File parentFolder, PlanGuiMsgBroker broker, DentalUnit unit, JComponent parentComp,
    		UIConfiguration conf, LaunchData guiLaunchData)
    {
    	return launch(parentFolder, broker, unit, parentComp, conf, guiLaunchData, null);
    }
    
    public boolean launch(File parentFolder, PlanGuiMsgBroker broker, DentalUnit unit, JComponent parentComp,
            UIConfiguration conf, LaunchData guiLaunchData, LaunchData mepLaunchData)
    {
        boolean success = false;

        if (parentFolder != null  && parentFolder.exists())
        {
            // A GUI that is still running refuses the new launch rather than replacing it.
            if (isAppOpen())
            {
                logger.warn("GuiLauncher: launch requested but app already open. ignoring..");
                return false;
            }

            m_msgBroker     	= broker;
            m_parentComp		= parentComp;
            m_guiLaunchData		= guiLaunchData;
            m_mepLaunchData		= mepLaunchData;

            try
            {
                // closeServerSocket resets m_socketOpen, so a later launch opens the server socket
                // again.
                if (!m_socketOpen)
                {
                    openServerSocket();
                    m_socketOpen = true;
                }
                
                if (!m_hookAdded)
                {
                    addRomexisShutdownHook();
                    m_hookAdded = true;
                }

                // Stays false when there is no frame, so later launches try again.
                if (!m_windowListenerAdded)
                {
                    m_windowListenerAdded = addWindowListener();
                }
                
                // Checked on every launch because killemAll removes the listener from the parent
                // component.
                addComponentListenerIfNecessary(m_parentComp);

                if (m_GuiProcess != null)
                {
                    return success;
                }

                // Both applications receive the same ports and the frame's current position.
                m_guiLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());

                if (m_mepLaunchData != null)
                {
                	m_mepLaunchData.initialize(m_listenPort, m_ctrlPort, getGuiPosition());
                }

                File guiExe = ResourceLocator.findExecutable(m_guiLaunchData);
                File mepExe = null;
                if(m_mepLaunchData != null)
                {
                	mepExe = ResourceLocator.findExecutable(m_mepLaunchData);
                }
               
                if (guiExe != null)
                {
                    // Launch primary gui-application
                    m_GuiProcess = launchGuiApp(guiExe, m_guiLaunchData, "GUI-APP");
                    success = (m_GuiProcess != null);

                    // A failed secondary launch is only logged; success depends on the primary
                    // process alone.
                    if(success)
                    {
                        // Launch secondary application if needed
                        if( m_mepLaunchData != null && mepExe != null )
                        {
                        	m_mepProcess = launchGuiApp(mepExe, m_mepLaunchData, "MEP-APP");
                        	
                        	if( m_mepProcess == null )
                        	{
		        	            logger.error("Failed to start MEP-application, unit communication problem.");
                        	}
                        }

                        // Each successful launch replaces the previous launch's listener on the unit. A
                        // lost connection kills both processes and closes the control socket.
                        if (m_unit != null)
                        {
                            m_unit.removeEventListener(m_unitListener);
                        }
                        m_unit = unit;
                        m_unitListener = new DentalUnitEventListener()
                        {
    						@Override
    						public void eventReceived(DentalUnitEvent event)
    						{
    						    if (event.getType() == DentalUnitEvent.Types.CONNECTION_LOST)
    						    {
    			    	            logger.warn("Dental Unit Connection lost, killing running gui-process");

    			    	            killemAll();
    						    }
    						}
                        };
                        unit.addEventListener(m_unitListener);

                        
                        // Started only after m_GuiProcess is set, because the poll loop runs only
                        // while isAppOpen is true.
                        openControlSocket(m_ctrlPort);
                    }
                }
                else
                {
                    success = false;

                    logger.fatal("Cannot find executable, cannot launch gui app.");
                }
            }
            catch (IOException e)
            {
                logger.warn("Failed to launch new gui process: " + e.getMessage(), e);
            }
        }
        else
        {
        	logger.fatal("GuiLauncher: could not find parent folder for executables. aborting launch..");
        	success = false;
        }
        return success;
    }

    /**
     * Only m_GuiProcess and m_controlSocket are cleared. That makes isAppOpen false, which ends the
     * control-socket poll loop and allows a new launch. Listeners are removed from the parent
     * component, while those on the frame stay.
     */
    private void killemAll()
    {
        killProcess(m_GuiProcess);
        killProcess(m_mepProcess);
        // This uses the same monitor as sendControlCmd and the poll thread's store, so a command
        // is not written while the socket is cleared, and a late connection is not kept after
        // cleanup.
        synchronized (this)
        {
            closeSocket(m_controlSocket);
            m_controlSocket = null;
            m_GuiProcess = null;
        }

        if (m_parentComp != null && m_compListener != null)
        {
            m_parentComp.removeComponentListener(m_compListener);
            m_parentComp.removeHierarchyListener(m_compListener);
        }
    }

    private void openServerSocket() throws IOException 
    {
        logger.info("Opening PlanGui Server Socket to port " + m_listenPort);	    	  
        
        m_serverSocket = new ServerSocket(m_listenPort, 0, InetAddress.getByName("127.0.0.1"));
        // A timeout of 0 makes accept block until a connection arrives or the socket is closed.
        m_serverSocket.setSoTimeout(0);

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
                try 
                {
                    // The loop ends only when accept throws, as it does after closeServerSocket
                    // closes the socket.
                    while (true) 
                    {
                        Socket sock = m_serverSocket.accept();
                        
                        if (sock != null)
                        {
                            logger.info("Received connection attempt to PlanGui Server Socket");
                            
                            if (m_msgBroker != null)
                            {
                                // When the broker accepts, it owns the socket; otherwise the
                                // socket is closed here.
                                boolean started = m_msgBroker.communicate(sock);

                                if (!started)
                                {
	                                logger.warn("GuiLauncher: MsgBroker refused connection, closing socket");

                                    closeSocket(sock);
                                }
                            }
                            else
                            {
                                logger.warn("GuiLauncher: Internal error: no message broker, " +
                                		"cannot start communication!");

                                closeSocket(sock);
                            }
                        }
                    }
                } 
                catch (IOException e) 
                {
                    logger.trace("GuiLauncher: server socket closed? or some other exception.");
                    logger.debug(e.toString(), e);
                }
                finally
                {
                    // Closes the socket if it is still marked open, for example after an accept
                    // error not caused by closing.
                    if (m_socketOpen)
                    {
                        closeServerSocket();
                    }
                }
            }
        });

        t.start();
    }
    
    private void closeServerSocket()
    {
        try
        {
            if (m_serverSocket != null)
            {
                logger.info("GuiLauncher: Closing Server Socket");
                m_serverSocket.close();
                m_serverSocket = null;
                m_socketOpen = false;
            }
        }
        catch (IOException e)
        {
            logger.warn("GuiLauncher: failed to close server socket: " + e.getMessage(), e); 
        }
    }

    private static void closeSocket(Socket socket)
    {
        try 
        {
            if (socket != null) 
            {
                socket.close();
            }
        }
        catch (IOException e) 
        {
            logger.warn("GuiLauncher: failed to close socket: " + e.getMessage());
        }
    }

    public boolean isAppOpen()
    {
        if (m_GuiProcess != null)
        {
            return true;
        }

        return false;
    }

    private void addRomexisShutdownHook()
    {
        Runtime rt = Runtime.getRuntime();
        // At JVM exit the hook kills the processes and closes the server socket, but only while a
        // GUI process is tracked.
        rt.addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                if (m_GuiProcess != null)
                {
    	            logger.info("Exiting app, killing running gui-process");
                    killemAll();
                    closeServerSocket();
    	            logger.info("Process killed, exiting app..");
                }
                else
                {
                    logger.info("Exiting app without any running processes..");
                }
            }
        });
    }

    private boolean addWindowListener()
    {
        boolean added = false;

        if (m_parentFrame != null)
        {
        	// The same listener object serves both the frame and the parent component, which lets
        	// addComponentListenerIfNecessary find it through equals.
        	if(m_compListener == null )
        	{
        		m_compListener = new PlanGuiComponentListener();
        	}        	
        	
            m_parentFrame.addComponentListener(m_compListener);

            WindowAdapter windowListener = new WindowAdapter()
            {
                @Override
                public void windowIconified(WindowEvent e)
                {
                    short[] xy = getGuiPosition();
                    sendControlCmd(CMD_MINIMIZE, xy[0], xy[1]);
                }
                @Override
                public void windowDeiconified(WindowEvent e)
                {
                    short[] xy = getGuiPosition();
                    sendControlCmd(CMD_RESTORE, xy[0], xy[1]);
                }
            };

            m_parentFrame.addWindowListener(windowListener);
            
            added = true;
        }

        return added;
    }

    /**
     * Moves and resizes send CMD_MOVE with the new position; a hierarchy change sends restore or
     * minimize depending on whether the source component is showing.
     */
    class PlanGuiComponentListener implements ComponentListener, HierarchyListener
    {
        // ComponentListener
        @Override
        public void componentHidden(ComponentEvent ce) { }
        @Override
        public void componentShown(ComponentEvent ce) { }

        @Override
        public void componentMoved(ComponentEvent ce) 
        {
            short[] xy = getGuiPosition();
            sendControlCmd(CMD_MOVE, xy[0], xy[1]);
        }

        @Override
        public void componentResized(ComponentEvent ce) 
        {
            short[] xy = getGuiPosition();
            sendControlCmd(CMD_MOVE, xy[0], xy[1]);
        }

        // HierarchyListener
        @Override
        public void hierarchyChanged(HierarchyEvent e)
        {
            Object o = e.getSource();
            
            if ( o instanceof Component )
            {
                short[] xy = getGuiPosition();
            	if ( ((Component)o).isShowing() )
            	{
            		sendControlCmd(CMD_RESTORE, xy[0], xy[1]);
            	}
            	else
            	{
            		sendControlCmd(CMD_MINIMIZE, xy[0], xy[1]);
            	}
            }
        }
    }
    
    private void addComponentListenerIfNecessary(JComponent component) 
	{
		if (m_compListener == null)
		{
			m_compListener = new PlanGuiComponentListener();
		}
		
		if ( component != null )
		{
			boolean has = false;
			HierarchyListener[] listeners = component.getHierarchyListeners();
			if ( listeners != null )
			{
				for ( HierarchyListener list : listeners )
				{
					if ( list.equals(m_compListener) )
					{
						has = true;
						break;
					}
				}
			}
			
			if ( !has )
			{
				logger.info("GuiLauncher: adding hierarchyListener");
				component.addHierarchyListener(m_compListener);
			}
		}
	}
    
    /**
     * Does nothing until the poll thread has stored a control socket, so commands sent before then
     * are dropped.
     */
    private synchronized void sendControlCmd(short cmd, short x, short y)
    {
        if (m_controlSocket != null && m_guiLaunchData != null)
        {
            try
            {
                byte [] arr = LaunchData.getControlCmd(cmd, x, y);
                OutputStream out = m_controlSocket.getOutputStream();
                out.write(arr);
                out.flush();
            }
            catch (IOException e)
            {
                logger.warn("Failed to send control cmd ", e);
            }
        }
    }

    /**
     * Returns {0, 0} when there is no frame or its location can't be read; coordinates are
     * narrowed to short.
     */
    private short[] getGuiPosition()
    {
        short[] xy = new short[2];

        if (m_parentFrame != null)
        {
            try
            {
                Point parentP = m_parentFrame.getLocationOnScreen();
            	xy[0] = (short)(parentP.x + GUI_OFFSET_X);
            	xy[1] = (short)(parentP.y + GUI_OFFSET_Y);
            }
            catch (Exception e)
            {
                // getLocationOnScreen fails while the frame is not showing
    	        logger.warn("DESIGN PROBLEM", e);
            }
        }

        return xy;
    }
    
    /**
     * Tries to connect every 500 ms until a connection succeeds or the GUI is no longer open.
     */
    private void openControlSocket(final int port)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
                while (isAppOpen())
                {
        	        logger.info("Trying to open control socket to port " + port);
                    
                    Socket socket = null;
                    
                    try
                    {
                        socket = new Socket("127.0.0.1", port);
                    }
                    catch (IOException e)
                    {
                        logger.debug(e.toString(), e);
                    }

                    if (socket != null && socket.isConnected())
                    {
                        synchronized (GuiLauncher.this)
                        {
                            // Checked again under the lock: if killemAll ran in the meantime, the
                            // new socket is closed instead of stored.
                            if (isAppOpen())
                            {
                                m_controlSocket = socket;
                            }
                            else
                            {
                                closeSocket(socket);
                            }
                        }
		    	        logger.info("Control socket connected to port " + port + ". exiting poll loop.");
                        break;
                    }
                    else
                    {
                        try 
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e)
                        {
                            logger.debug(e.toString(), e);
                        }
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Returns null when the process can't be started; the working directory is the executable's
     * folder.
     */
    private Process launchGuiApp(File exe, LaunchData launchData, String processName)
    {
    	Process	p	= null;
        try 
        {
            String cmd[] = launchData.getLaunchCmd(exe.getAbsolutePath());
            String strCmd = "";
            for (String arg : cmd)
            {
                strCmd += arg + " ";
            }

	    	logger.info("Launching gui-process, cmd: " + strCmd);	    	  
            
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmd);

            String homeDir = exe.getParent();
            builder.directory(new File(homeDir));
            
            // merge your output and error streams
            builder.redirectErrorStream(true);

            p = builder.start();

            ReaderThread t = new ReaderThread(p, processName);
            t.start();
		}
        catch (IOException e) 
        {
			logger.warn("Failed to launch gui process: " , e);
		}
        
        return p;
    }
    
    private static void killProcess(Process p)
    {
        if (p != null)
        {
            p.destroy();
        }
    }
    
    /**
     * Logs each output line until the stream ends, then waits for the process to exit. When the GUI
     * process still tracked exits, it is cleaned up as on a lost connection.
     */
    class ReaderThread extends Thread
    {
        Process m_process;
        String 	m_name;
        
        public ReaderThread(Process p, String name)
        {
            m_process = p;
            m_name = name;
        }
        
        @Override
        public void run()
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
                
                String line;
                while ((line = reader.readLine()) != null) 
                {
                    logger.info(m_name + ">> " + line);
                }
        
                reader.close();
                
                try
                {
                    m_process.waitFor();
                }
                catch (InterruptedException e)
                {
                    logger.debug(e.toString(), e);
                }
                // Only the currently tracked GUI process triggers cleanup; a secondary process
                // exit, or an older process replaced by a new launch, only ends its reader.
                if (m_process == m_GuiProcess)
                {
                    killemAll();
                }
            }
            catch (IOException e)
            {
                logger.warn("Exception at read thread for process : " + m_name + ". " + e.getMessage(), e);
            }
            
            logger.info("Read thread finished for process : " + m_name);
        }
        
    }
}
