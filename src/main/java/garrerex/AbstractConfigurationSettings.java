/*
 * Base for configuration-type settings that stores the unit type and firmware version given by a
 * subclass and returns them unchanged. getSettingsFile returns null and setSettingsFile ignores
 * its argument unless a subclass overrides them.
 */
package garrerex;

public abstract class AbstractConfigurationSettings implements DentalUnitSettings{

	protected int m_unitType = 0;
	protected String m_firmwareVer;
	
	protected AbstractConfigurationSettings(int unitType, String firmwareVer){
		m_firmwareVer = firmwareVer;
		m_unitType = unitType;
		
	}
	
	@Override
	public int getSettingsType() {
		return TYPE_CONFIGURATION_SETTINGS;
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
