package lanvalin;

import java.rmi.Remote;
import java.rmi.RemoteException;

import garrerex.UnitConnection;

/**
 * Remote interface of the proxy; any call can fail with RemoteException when the RMI link is down.
 */
public interface DentalUnitProxy extends Remote
{
    // the well-known RMI name of the proxy
    static final String FENVEMEX_RMI_NAME = "garrerex-proxy";
        
    UnitConnection getConnection(int handle) throws RemoteException;
    boolean isUnitConnected () throws RemoteException;
    
    /**get current codebase */
    String getCodeBase() throws RemoteException;
    
    /**get the proxy version*/
    String getVersion() throws RemoteException;

    /**get the bootloader version*/
    String getBootloaderVersion () throws RemoteException;
    
    /**get current TCP port number */
    int getPort() throws RemoteException;
}
