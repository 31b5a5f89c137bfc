package obmenix;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.UnitConnection;

/**
 * Implementation of a generic dental unit. Assumes that most of the commands
 * are pretty straightfoward and connects just passes thru proxy.
 */
abstract class GenericDentalUnit implements DentalUnit, Runnable {
	private static final Logger logger = Logger.getLogger(GenericDentalUnit.class);

	protected transient ProxyConnection m_ProxyConnection;

	private final transient boolean m_DebugTraceOn = false;

	/**
	 * Should we kill our event dispatching thread
	 */
	protected transient volatile boolean m_KillDispatch = false;

	/**
	 * Is our event dispatching thread alive
	 */
	protected transient volatile boolean m_DispatchAlive = false;

	/**
	 * Event dispatching thread
	 */
	protected transient Thread m_EventDispatchThread;

	/**
	 * List of all event listeners
	 */
	protected transient ArrayList<DentalUnitEventListener> m_Listeners = new ArrayList<DentalUnitEventListener>();

	/**
	 * Event posting queue
	 */
	protected transient LinkedList<DentalUnitEvent> m_EventQueue = new LinkedList<DentalUnitEvent>();

	/**
	 * Initializes the generic dental unit and starts a dispatch thread for
	 * getting and posting events
	 * 
	 * @param connection
	 */
	public void initialize(UnitConnection connection) {
		// Throws ClassCastException unless the connection is a ProxyConnection.
		m_ProxyConnection = (ProxyConnection) connection;
		
		
		m_DispatchAlive = true;
		m_EventDispatchThread = new Thread(null, this, "GARREREXGenericDentalUnit");
		// One step below the caller's priority but never under 1; a caller at 5 gives 4, a caller
		// at 2 gives 1.
		int prio = Thread.currentThread().getPriority() - 1;
		m_EventDispatchThread.setPriority((prio > 1) ? prio : 1);
		m_EventDispatchThread.start();

		// Replacing these drops any listeners or events added before initialize.
		m_Listeners = new ArrayList<DentalUnitEventListener>();
		m_EventQueue = new LinkedList<DentalUnitEvent>();
	}


	protected GenericDentalUnit() {
	}

    /**
     * Dispatch loop for events
     */
    public synchronized void run() {
        // After a kill request the loop still runs until the queue is empty, so events already
        // posted are delivered.
        while (!m_KillDispatch || !m_EventQueue.isEmpty()) {
            try {
                // Waiting releases the monitor so postDentalUnitEvent can enqueue; the 500 ms
                // timeout rechecks the kill flag even without a notify.
                this.wait(500);
            } catch (InterruptedException ie) {
                // we are not all worried
                logger.debug(ie);
            }

			while (!m_EventQueue.isEmpty()) {

				/* just to make sure that list is up to date even in here */
				DentalUnitEvent event = m_EventQueue.removeFirst();

				notifyAll();

				// Listeners run on this thread while it holds the monitor; going backwards lets a
				// listener remove itself without skipping the others.
				for (int i = m_Listeners.size() - 1; i >= 0; i--) {
					DentalUnitEventListener el = m_Listeners.get(i);
					if (el != null)
						el.eventReceived(event);
				}
			}
		}


		m_DispatchAlive = false;
		return;
    }

    /**
     * Called when the connection to the dental unit drops
     */
    synchronized void connectionLost() {

        /* our own internal message .. if anyone else wants to know */

        postDentalUnitEvent(new DentalUnitEvent(this, DentalUnitEvent.Types.CONNECTION_LOST, 0, false));

        // Drains the queue on the caller's thread so listeners get CONNECTION_LOST before they are
        // all removed.
        while (!m_EventQueue.isEmpty()) {
            /* just to make sure that list is up to date even in here */
            DentalUnitEvent event = m_EventQueue.removeFirst();
            notifyAll();
            for (int i = m_Listeners.size() - 1; i >= 0; i--) {
                DentalUnitEventListener el = m_Listeners.get(i);
                if (el != null) {
                    el.eventReceived(event);
                }
            }
        }
        removeAllEventListeners();
    }


	/**
	 * Closes the unit's connection
	 */
	public void closeConnection() {
		try {
			// NoSuchObjectException is a RemoteException, so its catch must stay first; it is
			// ignored silently.
			m_ProxyConnection.closeConnection();
		} catch (NoSuchObjectException nsoe) {
			/* ok by us */
		} catch (RemoteException ce) {
		    logger.debug(ce.toString(), ce);
		}
	}


	/**
	 * Returns whether the connection with dental unit is still active
	 */
	public boolean isConnected() {
		try {
			// A missing connection or proxy, or a remote failure, reports not connected.
			if ((m_ProxyConnection == null) || (m_ProxyConnection.getProxy() == null)) {
				return false;
			}
			return m_ProxyConnection.getProxy().isUnitConnected();
		} catch (RemoteException ce) {
			/* nothing to do here, connectionlost probably does not change this */
			logger.debug(ce.toString(), ce);
		}
		return false;
	}


	public synchronized void addEventListener(DentalUnitEventListener listener) {
		// A listener already present is not added twice.
		if (m_Listeners.contains(listener) == false) {
			m_Listeners.add(listener);
		}
	}


	public synchronized void removeEventListener(DentalUnitEventListener listener) {
		m_Listeners.remove(listener);
	}


	public synchronized void removeAllEventListeners() {
		m_Listeners.clear();
	}


	/**
	 * Getting a new event from the long get
	 */
	protected synchronized void postDentalUnitEvent(DentalUnitEvent event) {
		logger.trace("POSTING");
		m_EventQueue.addLast(event);
		// Wakes the dispatch thread before its 500 ms timeout runs out.
		notifyAll();
	}
}
