/*
 * Declares the remote operations a client calls on a connected unit over RMI. Every method throws
 * RemoteException, so each call must handle transport failure. It is also the UnitConnection type
 * that GenericDentalUnit casts its connection to in initialize.
 */
package obmenix;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import garrerex.UnitConnection;

import lanvalin.DentalUnitProxy;

/**
 * Interface for all remote proxy connections.<br>
 * 
 * Also this encapsulates the general logic -> we are connected to proxy via RMI.
 * 
 */
public interface ProxyConnection extends Remote, Serializable,
        UnitConnection {

    /**
     * GenericDentalUnit.isConnected treats a null result here as disconnected before it asks the
     * proxy.
     */
    public DentalUnitProxy getProxy() throws RemoteException;

	public boolean pressKey(int key, int option) throws RemoteException;

	public void releaseKey() throws RemoteException;

	public void lockUnit() throws RemoteException;

	public void releaseUnitLock() throws RemoteException;

	public void setDefaultLockState(int lockState) throws RemoteException;

	public int getDefaultLockState() throws RemoteException;

    /**
     * Sends user and configuration settings together. SettingsTransferMonitor, which compares the
     * unit's echoed data against these objects, treats a null for either as nothing to verify.
     */
    public void setSettings(CompactUserSettings userSettings, CompactConfigurationSettings configSettings) throws RemoteException;

    public String getUnitName() throws RemoteException;

    public String getUnitAddress() throws RemoteException;

	public String getUnitAddress(boolean includePort) throws RemoteException;

	public void heartBeat() throws RemoteException;

	public boolean initTerminalMode() throws RemoteException;

	public byte[] talkToTerminal(byte[] line, boolean eatEcho, int msglen, int eomchr) throws RemoteException;

	public void exitTerminalMode() throws RemoteException;

	public byte[] getUnitMessage() throws RemoteException;

    public void closeConnection() throws RemoteException;

}
