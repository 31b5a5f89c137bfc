/*
 * Represents one client's remote session with the proxy. Unit messages are handed to the session
 * with pushMessage and taken out by the client's blocking getUnitMessage calls; a null entry tells
 * the reader the session ended. A timer lowers a counter every 100 ms and heartBeat resets it to
 * 100, so a client that stops sending heartbeats for about 10 seconds is disconnected through the
 * proxy's closeConnection, except while the proxy is in terminal mode. The remaining remote
 * methods forward to the shared DentalUnitProxyImpl. The queue is guarded by its own monitor,
 * while the counter is guarded by this object.
 */
package fenvemex;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;
import obmenix.PlanmecaCompactUnit;
import obmenix.ProxyConnection;

import lanvalin.DentalUnitProxy;

public class ProxyConnectionImpl extends UnicastRemoteObject implements ProxyConnection
{
        // logger
        private static final Logger logger = Logger.getLogger(ProxyConnectionImpl.class);
        
        /**
         * Proxy that owns this session. It receives every forwarded call, and this session
         * releases its key on close.
         */
        private DentalUnitProxyImpl m_Proxy;
        private int m_RefID;
        /**
         * Host of the client that created the session, or a placeholder text. It is used in log
         * lines and in toString.
         */
        private String m_ClientHostName;
        
        /**
         * Counter start value and timer period in milliseconds: 100 ticks of 100 ms give about 10
         * seconds without a heartbeat.
         */
        private final int TIMEOUT_VALUE = 100;
        private final int TIMEOUT_PERIOD = 100;
        private int m_TimeoutCounter;
        private Timer m_TimeoutTimer;
    
        /**
         * FIFO of unit messages waiting for the client. Both producer and consumer synchronize on
         * this list, and null is queued as the end-of-session marker.
         */
        private volatile LinkedList<byte[]> m_Queue = new LinkedList<byte[]>();
        
        public String toString()
        {
            StringBuilder s = new StringBuilder("<ProxyConnectionImpl,");
            s.append(m_RefID).append(",");
            s.append(m_ClientHostName).append(",");
            s.append(m_Proxy).append(">");
            
            return s.toString();
        }

        public int getRefID()
        {
            return m_RefID;
        }

        @Override
        public synchronized void heartBeat() throws RemoteException
        {
            // synchronized on this, the same monitor the timer task holds, so a reset cannot
            // interleave with a decrement.
            m_TimeoutCounter = TIMEOUT_VALUE;
        }
        
        /**
         * Stops the timeout timer, queues the null end marker so a blocked getUnitMessage returns,
         * unexports this remote object and releases any key this session holds on the proxy.
         */
        public void close()
        {
            logger.info("PlanLink-proxy: connection to " + m_ClientHostName + " terminated");
            
            m_TimeoutTimer.cancel();
            
            synchronized(m_Queue)
            {
                // null message indicates a closed connection
                m_Queue.addLast(null);
                m_Queue.notifyAll();
            }
            
            try
            {
                unexportObject(this , true);
            }
            catch(NoSuchObjectException e)
            {
                logger.debug(e.toString(), e);
            }

            m_Proxy.releaseKey(this);
        }
        
        /**
         * Appends a unit message and wakes any client thread blocked in getUnitMessage.
         */
        void pushMessage(byte[] in)
        {
            synchronized(m_Queue)
            {
                m_Queue.addLast(in);
                m_Queue.notifyAll();
            }
        }
        
        ProxyConnectionImpl(int refid , DentalUnitProxyImpl proxy) throws RemoteException
        {
            m_Proxy = proxy;
            m_RefID = refid;
            
            // Save client information
            try
            {
                // getClientHost throws ServerNotActiveException when the current thread is not
                // serving a remote call. In that case a placeholder name is stored instead.
                m_ClientHostName = getClientHost();
            }
            catch(ServerNotActiveException e)
            {
                m_ClientHostName = "<client host name not available>";
            }
            
            // Initialise the heartbeat
            heartBeat();
            
            // Start the timeout timer
            m_TimeoutTimer = new Timer("GARREREXConnectionTimeoutTimer");                    // name the timer
            // The first run is 100 ms after creation and then every 100 ms. Starting from 100, the
            // counter reaches 0 after about 10 s without heartBeat, and the next tick closes the
            // session.
            m_TimeoutTimer.scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    // We're in terminal mode, doesn't matter if we're timed out
                    if(m_Proxy.isInTerminalMode())
                    {
                        return;
                    }
                    
                    synchronized(ProxyConnectionImpl.this)
                    {
                        if(m_TimeoutCounter > 0)
                        {
                            m_TimeoutCounter--;
                        }
                        else
                        {
                            // The task cancels itself before closing, so the timeout closes the
                            // session only once; close also cancels the whole timer.
                            cancel();
                            
                            // Timeout timer has exploded. Timeout the connection and release the proxy owernship
                            m_Proxy.closeConnection(ProxyConnectionImpl.this);
                        }
                    }
                }
            }, TIMEOUT_PERIOD, TIMEOUT_PERIOD);
            
            logger.info("PlanLink-proxy: connection to " + m_ClientHostName + " established");
        }

        public byte[] getUnitMessage() throws RemoteException
        {
            synchronized(m_Queue)
            {
                // The loop waits again after each wakeup until an entry exists. An interrupt does
                // not end the wait.
                while(m_Queue.isEmpty())
                {
                    try
                    {
                        m_Queue.wait();
                    }
                    catch(InterruptedException e)
                    {
                    }
                }

                // A null message indicates a closed connection
                return m_Queue.removeFirst();
            }
        }

        public boolean pressKey(int key , int time) throws RemoteException
        {
            return m_Proxy.pressKey(this , key , time);
        }
        
        public void releaseKey() throws RemoteException
        {
            m_Proxy.releaseKey(this);
        }

        public void lockUnit() throws RemoteException
        {
            // Lock state 1 locks the unit and 0 (used in releaseUnitLock) releases it. Both
            // forward to the shared proxy, so they affect every client.
            m_Proxy.setLockState(1);
        }
        
        public void releaseUnitLock() throws RemoteException
        {
            m_Proxy.setLockState(0);
        }
        
        public void setDefaultLockState(int lockState) throws RemoteException
        {
            m_Proxy.setDefaultLockState(lockState);
        }
        
        public int getDefaultLockState() throws RemoteException
        {
            return m_Proxy.getDefaultLockState();
        }
        
        public void setSettings(CompactUserSettings userSettings , CompactConfigurationSettings confSettings) throws RemoteException
        {
            m_Proxy.setSettings(userSettings , confSettings);
        }
        
        public DentalUnit getDentalUnit() throws RemoteException
        {
            // A new unit object is created on each call and does not depend on the proxy's
            // settings.
            return new PlanmecaCompactUnit();
        }
        
        public String getUnitAddress() throws RemoteException
        {
            // Defaults to the address with its port included.
            return getUnitAddress(true);
        }
        
        public String getUnitAddress(boolean includePort) throws RemoteException
        {
            return m_Proxy.getUnitAddress(includePort);
        }
        
        public String getUnitName() throws RemoteException
        {
            return m_Proxy.getUnitName();
        }
        
        public boolean initTerminalMode() throws RemoteException
        {
            return m_Proxy.initTerminalMode();
        }
        
        public byte[] talkToTerminal(byte[] line, boolean eatEcho, int msglen, int eomchr) throws RemoteException
        {
            return m_Proxy.talkToTerminal(line, eatEcho, msglen, eomchr);
        }
        
        public void exitTerminalMode() throws RemoteException
        {
            m_Proxy.exitTerminalMode();
        }
        
        public void closeConnection() throws RemoteException
        {
            m_Proxy.closeConnection(this);
        }

	public DentalUnitProxy getProxy() throws RemoteException
	{
		return m_Proxy;
	}

}
