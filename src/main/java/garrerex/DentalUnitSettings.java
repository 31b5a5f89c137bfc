/*
 * Serializable settings contract. getSettingsType returns one of the three constants, and the
 * abstract base classes fix it to user (1) or configuration (3).
 */
package garrerex;

import java.io.Serializable;

public interface DentalUnitSettings extends Serializable {
	
	public static final int TYPE_USER_SETTINGS = 1;
	
	public static final int TYPE_CALIBRATION_SETTINGS = 2;
	
	public static final int TYPE_CONFIGURATION_SETTINGS = 3;
	
	public int getSettingsType();
	
	public byte[] getSettings();	
	
	public byte[] getSettingsFile();
	
	public void setSettingsFile(byte[] settingsFile);
	
	public int getUnitType();
	
	public String getFirmwareVersion();
}
