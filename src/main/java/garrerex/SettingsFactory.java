package garrerex;

import java.io.Serializable;

import garrerex.exceptions.ParameterException;

/**
 * Factory interface to create dental unit settings parameter holder object. 
 */
public interface SettingsFactory extends Serializable
{
    /**
     * Create DentalUnitSettings instance which provides settings parameters related to user of unit 
     * 
     * @param settings byte array consisting dental unit settings binary data
     * @param unitType Type of dental unit.
     * @param firmwareVer firmware version string of the dental unit
     * @return DentalUnitSettings instance
     * @throws ParameterException if parameter data cannot be parsed properly, i.e. invalid settings data 
     */
    public DentalUnitSettings createUserSettings(byte[] settings, int unitType, String firmwareVer) throws ParameterException;

    /**
     * Create DentalUnitSettings instance which provides settings parameters related to calibration 
     * 
     * @param settings dental unit settings binary data
     * @param unitType Type of dental unit.
     * @param firmwareVer firmware version string of the dental unit
     * @return DentalUnitSettings instance
     */
    public DentalUnitSettings createCalibrationSettings(byte[] settings, int unitType, String firmwareVer);
    
    /**
     * Create DentalUnitSettings instance which provides settings parameters related to configuration of the unit 
     * 
     * @param settings dental unit settings binary data
     * @param unitType Type of dental unit.
     * @param firmwareVer firmware version string of the dental unit
     * @return DentalUnitSettings instance
     * @throws ParameterException if parameter data cannot be parsed properly, i.e. invalid settings data 
     */
    public DentalUnitSettings createConfigurationSettings(byte[] settings, int unitType, String firmwareVer) throws ParameterException;
}
