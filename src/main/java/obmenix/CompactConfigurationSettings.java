/*
 * Holds one unit's block of CUP miscellaneous parameters. The block is size-checked once at
 * construction and returned unchanged by getSettings.
 */
package obmenix;

import garrerex.AbstractConfigurationSettings;
import garrerex.exceptions.ParameterException;

/**
 * Implements universal technical settings for All Compact Plus and one Excellis
 * With CUP 
 */
public class CompactConfigurationSettings extends AbstractConfigurationSettings {

	private byte[] m_cupMiscParamsEepromData;
	
	
	protected CompactConfigurationSettings(byte[] serviceModes, int unitType, String firmwareVer) throws ParameterException {
		super(unitType, firmwareVer);
	
		// A null array, or any length other than CUP_MISC_PARAMS_SIZE, is rejected, so a
		// constructed object never holds null.
		if (serviceModes == null || serviceModes.length != PlanmecaCompactUnit.CUP_MISC_PARAMS_SIZE)
			throw new ParameterException("Configuration settings array size wrong");
		
		// Kept by reference, so later changes the caller makes to this array show through
		// getSettings.
		m_cupMiscParamsEepromData = serviceModes;
	}
	
	
	public byte[] getSettings() {
		return m_cupMiscParamsEepromData;
	}
}
