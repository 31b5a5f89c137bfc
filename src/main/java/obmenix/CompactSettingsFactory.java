/*
 * Builds Compact settings objects from raw byte arrays. User data goes to CompactUserSettings and
 * configuration data to CompactConfigurationSettings, and the size checks of those constructors
 * surface here as ParameterException.
 */
package obmenix;

import garrerex.DentalUnitSettings;
import garrerex.SettingsFactory;
import garrerex.exceptions.ParameterException;

public class CompactSettingsFactory implements SettingsFactory {

	public DentalUnitSettings createUserSettings(byte[] settings, int unitType, String firmwareVer) throws ParameterException {
		
		return new CompactUserSettings(settings, unitType, firmwareVer);
	}
	
	
	/**
	 * Always throws UnsupportedOperationException, so callers must not request calibration
	 * settings for a Compact unit.
	 */
	public DentalUnitSettings createCalibrationSettings(byte[] settings, int unitType, String firmwareVersion) {
		// Calibration not used in Compact
		throw new UnsupportedOperationException();
	}

	
	public DentalUnitSettings createConfigurationSettings(byte[] settings, int unitType, String firmwareVersion) throws ParameterException {
		return new CompactConfigurationSettings(settings, unitType, firmwareVersion);
	}

}
