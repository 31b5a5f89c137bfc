/*
 * Holds a Compact unit's user settings as six fixed-size byte blocks and converts between them and
 * one flat array. parseSettings and getSettings walk the blocks in the same order: instrument
 * EEPROM (80), instrument position (8), op light (6), then either chair position (36) and BienAir
 * preset (60) for unit type 1, or UBC chair position (108) for unit type 2. Per-block setters
 * overwrite a block in place after a strict length check. Getters hand out the stored arrays
 * themselves.
 */
package obmenix;

import org.apache.log4j.Logger;

import garrerex.AbstractUserSettings;
import garrerex.exceptions.ParameterException;

/**
 * This settings object is intented for usage with GARREREX only.<br>
 * These settings will be returned as such to DU.<br>
 * <Br>
 * 
 */
public class CompactUserSettings extends AbstractUserSettings {

	private static final Logger logger = Logger.getLogger(CompactUserSettings.class);

	/*
	 * Data arrays about instrumentSettings
	 */
	private byte[] m_InstrEEPROMSettings;
	private byte[] m_instrPositionData;
	private byte[] m_UBC_ChairPositionData;
	private byte[] m_ChairPositionData;
	private byte[] m_BienAirPreset;
	private byte[] m_opLightData;

	/**
	 * Flat length for unit type 1 is the 94 common bytes plus 36 chair bytes and 60 BienAir bytes,
	 * 190 in total.
	 */
	static final int DATASIZE = (80 + 8 + 6 + 36 + 60);
	/**
	 * Flat length for unit type 2 is the same 94 common bytes plus 108 UBC chair bytes, 202 in
	 * total.
	 */
	static final int DATASIZE_UBC = (80 + 8 + 6 + 108);

	/*
	 * This is the user settings -constructor
	 */
	protected CompactUserSettings(byte[] settings, int unitType, String firmwareVer) throws ParameterException {
		// The delegated constructor must run first, because it sets the unit type that picks the
		// layout and creates the arrays that parsing copies into.
		this(unitType, firmwareVer);
		parseSettings(settings);
	}

	protected CompactUserSettings(int unitType, String firmwareVer) {
		super(unitType, firmwareVer);
		initArrays();
	}

	
	/**
	 * These lengths define the flat layout, because parseSettings, getSettings and copyData all
	 * use each array's length as its block size.
	 */
	private void initArrays() {
		m_InstrEEPROMSettings = new byte[80];
		m_instrPositionData = new byte[8];
		m_UBC_ChairPositionData = new byte[108];
		m_ChairPositionData = new byte[36];
		m_BienAirPreset = new byte[60];
		m_opLightData = new byte[6];
	}


	/**
	 * Gets the settings byte array.<br>
	 * If there is any problem, the array will be null
	 * 
	 * @return set array
	 */
	public byte[] getSettings() {

		byte[] allData = null;
		try {
            int size = 0;

            // For a unit type other than 1 or 2, size stays 0; the first arraycopy then throws,
            // and the catch turns that into a null result.
            if (getUnitType() == 1) {
                size = DATASIZE;
            } else if (getUnitType() == 2) {
                size = DATASIZE_UBC;
            }

            allData = new byte[size];

            int index = 0;
            int length = m_InstrEEPROMSettings.length;

            System.arraycopy(m_InstrEEPROMSettings, 0, allData, index, length);
            index += length;

			length = m_instrPositionData.length;
			System.arraycopy(m_instrPositionData, 0, allData, index, length);
			index += length;

            length = m_opLightData.length;
            System.arraycopy(m_opLightData, 0, allData, index, length);
            index += length;

            if (getUnitType() == 1) {
                length = m_ChairPositionData.length;
                System.arraycopy(m_ChairPositionData, 0, allData, index, length);
                index += length;

                length = m_BienAirPreset.length;
                System.arraycopy(m_BienAirPreset, 0, allData, index, length);
                index += length;
            } else if (getUnitType() == 2) {
                length = m_UBC_ChairPositionData.length;
                System.arraycopy(m_UBC_ChairPositionData, 0, allData, index, length);
                index += length;
            }
		} catch(Exception ex) {
		    // Any failure while filling the array is only logged at debug level, so the caller
		    // learns of it solely through the null return.
		    logger.debug(ex.toString(), ex);
		    allData = null;
        }

		return allData;
	}


	/**
	 * @param settings
	 * @throws ParameterException 
	 */
	private void parseSettings(byte[] settings) throws ParameterException {
		// there must always be correct length for settings (in Compact)
        int size = 0;


        if (getUnitType() == 1) {
            size = DATASIZE;
        } else if (getUnitType() == 2) {
            size = DATASIZE_UBC;
        }


		// Only a too-short array is rejected, and trailing extra bytes are ignored. For an unknown
		// unit type size is 0, so only the 94 common bytes are read, and shorter input fails
		// inside arraycopy instead.
		if (settings.length < size)
			throw new ParameterException("Invalid Settings-Array Size");


		int index = 0;
		int length = m_InstrEEPROMSettings.length;
		System.arraycopy(settings, index, m_InstrEEPROMSettings, 0, length);
		index += length;

		length = m_instrPositionData.length;
		System.arraycopy(settings, index, m_instrPositionData, 0, length);
		index += length;

        length = m_opLightData.length;
        System.arraycopy(settings, index, m_opLightData, 0, length);
        index += length;

        // Type 1 example: the common blocks fill offsets 0-93, chair position fills 94-129 and the
        // BienAir preset fills 130-189.
        if (getUnitType() == 1) {
            length = m_ChairPositionData.length;
            System.arraycopy(settings, index, m_ChairPositionData, 0, length);
            index += length;

            length = m_BienAirPreset.length;
            System.arraycopy(settings, index, m_BienAirPreset, 0, length);
            index += length;
        } else if (getUnitType() == 2) {
            // Type 2: the UBC chair block fills offsets 94-201.
            length = m_UBC_ChairPositionData.length;
            System.arraycopy(settings, index, m_UBC_ChairPositionData, 0, length);
            index += length;
        }

	}


	/**
	 * SetChairPosition settings data
	 * 
	 * @param settings
	 * @throws ParameterException
	 */
	public void setChairPositionSettings(byte[] settings) throws ParameterException {
		// After initArrays this block holds 36 bytes, so copyData accepts only a 36-byte source
		// and overwrites the block in place.
		if(m_ChairPositionData==null) m_ChairPositionData = new byte[36];


		copyData(m_ChairPositionData, settings);
		
	}


	/**
	 * Returns the live array, not a copy, so writes through it change what getSettings produces.
	 */
	public byte[] getChairPositionSettings() {
		return m_ChairPositionData;
	}


    /**
    * SetChairPosition settings data
    *
    * @param settings
    * @throws ParameterException
    */
    public void set_UBC_ChairPositionSettings(byte[] settings) throws ParameterException {

        if(m_UBC_ChairPositionData==null) m_UBC_ChairPositionData = new byte[108];

        // The source must be exactly 108 bytes, matching the UBC slot at offset 94 of the type 2
        // layout.
        copyData(m_UBC_ChairPositionData, settings);
    }


    public byte[] get_UBC_ChairPositionSettings() {
       return m_UBC_ChairPositionData;
    }




	/**
	 * SetInstrument settings
	 * 
	 * @param settings
	 * @throws ParameterException
	 */
	public void setInstrumentSettings(byte[] settings) throws ParameterException {

		if(m_InstrEEPROMSettings==null) m_InstrEEPROMSettings = new byte[80];
		copyData(m_InstrEEPROMSettings, settings);
	}

	
	public byte[] getInstrumentSettings() {
		return m_InstrEEPROMSettings;
	}


	/**
	 * SetOpLight settings
	 * 
	 * @param settings
	 * @throws ParameterException
	 */
	public void setOpLightSettings(byte[] settings) throws ParameterException {

		if(m_opLightData==null) m_opLightData = new byte[80];
		// After initArrays this block holds 6 bytes, so only a 6-byte source passes copyData's
		// length check.
		copyData(m_opLightData, settings);
	}


	public byte[] getOpLightSettings() {
		return m_opLightData;
	}



	/**
	 * SetInstrument settings
	 * 
	 * @param settings
	 * @throws ParameterException
	 */
	public void setInstrumentPositionSettings(byte[] settings) throws ParameterException {

		if(m_instrPositionData==null) m_instrPositionData = new byte[8];
		// Exactly 8 bytes are expected; they sit at offsets 80-87 of the flat layout.
		copyData(m_instrPositionData, settings);
	}

	public byte[] getInstrumentPositionSettings() {
		return m_instrPositionData;
	}

	/**
	 * SetBienAir settings
	 * 
	 * @param settings
	 * @throws ParameterException
	 */
	public void setBAMXSettings(byte[] settings) throws ParameterException {
		if(m_BienAirPreset==null) m_BienAirPreset = new byte[60];
		// Exactly 60 bytes are expected; this block is part of the flat array only for unit type
		// 1, at offsets 130-189.
		copyData(m_BienAirPreset, settings);
	}

	
	public byte[] getBAMXSettings() {
		return m_BienAirPreset;
	}


	/**
	 * Copies wanted source to target array.<br>
	 * Array sizes must match.
	 * 
	 * @param dest
	 * @param source
	 * @throws ParameterException
	 */
	private static void copyData(byte[] dest, byte[] source) throws ParameterException {
		// A null on either side is reported as ParameterException rather than surfacing as
		// NullPointerException.
		if (source == null)
			throw new ParameterException("Source array is null");

		if (dest == null)
			throw new ParameterException("Destination array is null! Bug in GARREREX?");
		
		// The lengths must match exactly, which keeps each block at the size the flat layout's
		// offsets assume; nothing is copied if the check fails.
		if (source.length != dest.length)
			throw new ParameterException("Array size wrong. correct size is " + dest.length);

		// Copies into the existing destination array, so references already handed out by the
		// getters see the new values.
		for (int i = 0; i < dest.length; i++) {
			dest[i] = source[i];
		}
	}
}
