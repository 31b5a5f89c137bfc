/*
 * Serializable contract for one dental unit. It covers the connection lifecycle, key presses,
 * chair and light positions, display state, firmware updates, locking, event listeners, numeric
 * parameters, instrument consoles, and three groups of settings. Several setters declare
 * GARREREXException or RemoteException, so callers must handle unit-side and remote failures
 * separately.
 */
package garrerex;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import garrerex.exceptions.GARREREXException;

import beltalio.UIFactory;

public interface DentalUnit extends Serializable
{
	/**
	 * Values for setDefaultLockState and getDefaultLockState. LOCK_NONE equals the int default of
	 * 0.
	 */
	public static final int LOCK_NONE = 0;
	public static final int LOCK_ALL = 1;

	public String getProxyVersion();
	
	public String getClientVersion();
	
	public String getBootloaderVersion();
	
	/**
	 * Takes a UnitConnection such as the one AutoConnectorImpl.getConnection returns, which is
	 * null when that wait ends without a connection.
	 */
	void initialize(UnitConnection connection);

	public int getUnitType();
	
	public boolean isConnected();
	
	public void closeConnection() throws IOException;
		
	/**
	 * Press reports success as a boolean, while releaseKey takes neither a key code nor an
	 * instrument position.
	 */
	boolean pressKey(int keyCode, int instPos);
	
	public void releaseKey();
	
	public int[] getHeadrestPosition();
	
	public int[] getHeadrestJointPosition();
	
	public int[] getMotorLightPosition();
	
	public int[] getMotorLightJointPosition();
	
	public byte[] getDisplayData();
	
	public Set<Integer> getDisplayIndicators();
	
	public int getServiceMode();
			
	public void postUpdateEvents();
	
	/**
	 * Failures reading or sending the file surface as IOException, and progress is reported
	 * through the listener.
	 */
	public void updateUnitFirmware(File file, FirmwareUpdateListener listener) throws IOException;
	
	public String getFirmwareVersion();
	
	public boolean isFirmwareCompatible(File f);	
	
	public void lockUnit();
	
	public void releaseUnitLock();	
	
	public void setDefaultLockState(int lockType);
	
	public int getDefaultLockState();
		
	public void addEventListener(DentalUnitEventListener listener);
	
	public void removeEventListener(DentalUnitEventListener listener);
	
	public void removeAllEventListeners();
	
	/**
	 * Keys and values are plain ints, the same kind of ids and values that getParameter and
	 * setParameter use.
	 */
	public Map<Integer,Integer> getConfiguration();
	
	public int getParameter(int parameterId);
	public void setParameter(int parameterId, int value);
	
	/**
	 * The deprecated instrument calls sit beside the position-based getInstrumentParameterList and
	 * the InstrumentConsole accessors.
	 */
	@Deprecated
	public int getInstrumentHistorySize();
	
	@Deprecated
	public int getInstrumentHistoryByPos(int pos);
	
	public InstrumentConsole[] getInstrConsoles();
	
	public InstrumentConsole getMainInstrConsole();
	
	@Deprecated
	public int getInstrumentParameter(int instrumentId, int parameterId);
	
	@Deprecated
	public void setInstrumentParameter(int instrumentId, ParameterName param, int value);
	
	public Map<Integer,ParameterInfo> getParameterList();
	
	public Map<Integer, ParameterInfo> getInstrumentParameterList(int instrPos);
		
	public ParameterInfo getParameterInfo(int parameterId);
	
	/**
	 * Each returned DentalUnitSettings reports its group through getSettingsType: 1 for user, 2
	 * for calibration, 3 for configuration.
	 */
	public DentalUnitSettings getUserSettings();
	
	/**
	 * Can fail with GARREREXException or RemoteException, unlike setCalibrationSettings, which
	 * declares neither.
	 */
	public void setUserSettings(DentalUnitSettings userSettings) throws GARREREXException, RemoteException;
	
	public DentalUnitSettings getConfigurationSettings(); 
	
	public void setConfigurationSettings(DentalUnitSettings configurationSettings) throws GARREREXException, RemoteException;
	
	/**
	 * Sets the user and configuration groups in one call and declares the same checked exceptions
	 * as the single setters.
	 */
	public void setSettings(DentalUnitSettings userSettings, DentalUnitSettings configurationSettings) throws GARREREXException, RemoteException; 
	
	public DentalUnitSettings getCalibrationSettings();
	
	public void setCalibrationSettings(DentalUnitSettings calibrationSettings);
	
	public String getUnitName();
	
	public String getUnitAddress();
		
	/**
	 * The flag selects between a plain address and a unique id. The no-argument overload leaves
	 * that choice to the implementation.
	 */
	public String getUnitAddress(boolean returnUniqueId);

	public String getInstrumentName(int instrumentId);
	
	public UIFactory getUIFactory();
	
	public UnitDebugMessage getDebugMessage();
}
