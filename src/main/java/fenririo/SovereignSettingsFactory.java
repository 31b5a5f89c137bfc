/*
 * Builds settings objects for one unit family: user and configuration settings wrap the given path
 * bytes and firmware version with no file contents yet, while calibration settings are refused.
 */
package fenririo;

import garrerex.DentalUnitSettings;
import garrerex.SettingsFactory;

public class SovereignSettingsFactory implements SettingsFactory {

    /**
     * unitType is ignored, and the file contents start as null until setSettingsFile is called.
     */
    @Override
    public DentalUnitSettings createUserSettings(byte[] absolutePathToSettingsFile, int unitType,
                                                        String firmwareVer) {
        SovereignUserSettings res = new SovereignUserSettings(absolutePathToSettingsFile,firmwareVer, null);
        return res;
    }

    /**
     * Every call throws, so this family has no calibration settings.
     */
    @Override
    public DentalUnitSettings createCalibrationSettings(byte[] absolutePathToSettingsFile,
                                                  int unitType, String firmwareVersion) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DentalUnitSettings createConfigurationSettings(byte[] absolutePathToSettingsFile, int unitType,
                                                   String firmwareVersion) {
        // unitType is ignored here as well, and the file contents start as null.
        return new SovereignConfigurationSettings(absolutePathToSettingsFile, firmwareVersion,null);
    }
}
