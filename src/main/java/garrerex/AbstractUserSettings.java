/*
 * Base for user-type settings, the same as AbstractConfigurationSettings except that
 * getSettingsType reports TYPE_USER_SETTINGS. Subclasses supply getSettings, and the settings-file
 * accessors return null or ignore input unless overridden.
 */
package garrerex;

public abstract class AbstractUserSettings implements DentalUnitSettings {

	protected int m_unitType = 0;
	protected String m_firmwareVer;
	
	protected AbstractUserSettings(int unitType, String firmwareVer){
		m_firmwareVer = firmwareVer;
		m_unitType = unitType;
		
	}
	
	@Override
	public int getSettingsType() {
		return TYPE_USER_SETTINGS;
	}

	
	
	@Override
	public int getUnitType() {
		return m_unitType;
	}


	@Override
	public String getFirmwareVersion() {
		return m_firmwareVer;
	}
	
	@Override
	public byte[] getSettingsFile() {
		
		return null;
	}

	@Override
	public void setSettingsFile(byte[] settingsFile) {
		
		return;
	}
}
