package garrerex;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A connection to a dental unit, either through the proxy or directly; it creates the unit
 * object that speaks over it.
 */
public interface UnitConnection extends Remote
{
	public DentalUnit getDentalUnit() throws RemoteException;
}
