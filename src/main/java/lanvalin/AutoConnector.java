package lanvalin;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface through which a proxy hands a connection to a waiting library.
 */
public interface AutoConnector extends Remote
{
    boolean autoConnect(DentalUnitProxy proxy, int refid) throws RemoteException;
}
