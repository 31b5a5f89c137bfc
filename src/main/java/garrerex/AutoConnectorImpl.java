/*
 * Remote object that passes one connection from a remote caller to a local waiter. getConnection
 * opens an accepting window and waits on this object's monitor. autoConnect, only while that
 * window is open, stores the proxy's connection for refid, closes the window and wakes the waiter.
 */
package garrerex;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

import lanvalin.AutoConnector;
import lanvalin.DentalUnitProxy;

class AutoConnectorImpl extends UnicastRemoteObject implements AutoConnector {

	private volatile UnitConnection m_Connection;
	
	private volatile boolean m_Accepting;
	
	private static final Logger logger = Logger.getLogger(AutoConnectorImpl.class);
	
	public AutoConnectorImpl() throws RemoteException {
	}

	@Override
	public synchronized boolean autoConnect(DentalUnitProxy proxy,int refid)
			throws RemoteException {
		logger.trace("ENTER AutoConnectorImpl.autoConnect("+proxy+","+refid+")");
		
		boolean result = false;
		
		// Calls made outside an open window return false and leave any stored connection
		// unchanged.
		if(m_Accepting)
		{
			m_Connection = proxy.getConnection(refid);
			m_Accepting = false;
			notifyAll();
			result = true;
		}		
		logger.trace("EXIT AutoConnectorImpl.autoConnect() == "+result);
		return result;
	}
	
	public synchronized UnitConnection getConnection(int timeout)
	{
		m_Accepting = true;
		m_Connection = null;
		try {
			// A timeout of 0 waits with no limit. If the wait times out or is interrupted, the
			// result is null unless autoConnect stored a connection first.
			wait(timeout);
		} catch (InterruptedException e) {
			logger.trace("Waiting for a connection was interrupted.",e);
		}
		m_Accepting = false;
		return m_Connection;
	}

}
