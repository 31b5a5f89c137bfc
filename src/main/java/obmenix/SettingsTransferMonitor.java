package obmenix;

/**
 * Checks the line messages from dental unit and updates
 * the settings transfer status
 * 
 * 
 */
class SettingsTransferMonitor {

	/**
	 * If this amount of lines are read from renew monitor fails
	 */
	private final static int MAX_LINE_READ_COUNT = 50;
	
	/**
	 * Counts every message checked, whatever its set; more than 50 ends the transfer as failed.
	 */
	private int m_linesRead = 0;
	
	private CompactUserSettings m_userSettings;

	private CompactConfigurationSettings m_configSettings;
	
	public final static int TRANSFER_NOT_STARTED = 0;
	
	public final static int TRANSFER_ACTIVE = 1;
	
	public final static int TRANSFER_FAILED = 2;
	
	public final static int TRANSFER_SUCCESS = 3;
	
	private int m_transferStatus = TRANSFER_NOT_STARTED;

	/**
	 * CUP services modes and misc. parameters
	 */
	public final static int CUP_MISC_PARAMS = 0;
	
	/**
	 * Instrument parameters
	 */
	public final static int INSTR_PARAMS = 1;

	/**
	 * Instrument position
	 */
	public final static int INSTR_POSITION = 2;

	/**
	 * CUU Chair position msg 1
	 */
	public final static int CUU_CHAIR_POS_MSG_1 = 3;

	/**
	 * CUU Chair position msg 2
	 */
	public final static int CUU_CHAIR_POS_MSG_2 = 4;

	/**
	 * CUU Chair position msg 3
	 */
	public final static int CUU_CHAIR_POS_MSG_3 = 5;

	/**
	 * CUI CUI Chair position
	 */
	public final static int CUI_CHAIR_POS = 6;

	/**
	 * CUI BAMX params msg 1
	 */
	public final static int CUI_BAMX_PARAMS_MSG_1 = 7;

	/**
	 * CUI BAMX params msg 2
	 */
	public final static int CUI_BAMX_PARAMS_MSG_2 = 8;

    /**
     * OP Light Data
     */
    public final static int OP_LIGHT_DATA = 9;
	
	/**
	 * Settings parameter count
	 */
	public final static int PARAM_COUNT = 10;
	
	/**
	 * One flag per parameter index 0 to 9; the transfer succeeds once all are true.
	 */
	private boolean[] m_successFlags;
	
	/**
	 * 
	 * @param userSettings
	 * @param confSettings
	 * @param unitName
	 */
	SettingsTransferMonitor(CompactUserSettings userSettings, CompactConfigurationSettings confSettings, String unitName) {
		m_linesRead = 0;
		m_userSettings = userSettings;
		m_configSettings = confSettings;
		
		m_transferStatus = TRANSFER_ACTIVE;
		
		m_successFlags = new boolean[PARAM_COUNT];
		for (int i = 0; i < m_successFlags.length; i++) {
			m_successFlags[i] = false;
		}
		// Without configuration settings the unit type comes from the user settings.
		int unitType = m_userSettings != null ? m_userSettings.getUnitType() : 1;
		// Flags for settings not being sent are preset, so the transfer never waits for them.
		if (m_configSettings == null){
			m_successFlags[CUP_MISC_PARAMS] = true;
		} else {		    
		    unitType = m_configSettings.getUnitType();		    
		}
		
		if(m_userSettings == null) {
			m_successFlags[INSTR_PARAMS] = true;
			m_successFlags[INSTR_POSITION] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_1] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_2] = true;
			m_successFlags[CUU_CHAIR_POS_MSG_3] = true;
			m_successFlags[CUI_CHAIR_POS] = true;
			m_successFlags[CUI_BAMX_PARAMS_MSG_1] = true;			
			m_successFlags[CUI_BAMX_PARAMS_MSG_2] = true;
            m_successFlags[OP_LIGHT_DATA] = true;
		}

		 // Flags that do not apply to the unit type are preset: type 1 skips the three CUU chair
		 // messages, type 2 skips CUI chair and both BAMX messages. Any other type presets none.
		 if ( unitType  == 1){
			 m_successFlags[CUU_CHAIR_POS_MSG_1] = true;
			 m_successFlags[CUU_CHAIR_POS_MSG_2] = true;
			 m_successFlags[CUU_CHAIR_POS_MSG_3] = true;
		 } else if ( unitType == 2){
			 m_successFlags[CUI_CHAIR_POS] = true;			 
			 m_successFlags[CUI_BAMX_PARAMS_MSG_2] = true;
			 m_successFlags[CUI_BAMX_PARAMS_MSG_1] = true;
		 }

		
		
	}
	
	public int getTransferStatus() {
		return m_transferStatus;
	}
	
	/**
	 *  
	 * @param unitMessage
	 */
	public void checkUnitMessage(byte[] unitMessage) {
		// if transfer is set from external force, then stop checking
		if (m_transferStatus != TRANSFER_ACTIVE)
			return;

		// Counted before the check, so the 51st message fails the transfer.
		m_linesRead++;
		
		if (m_linesRead > MAX_LINE_READ_COUNT) {
			m_transferStatus = TRANSFER_FAILED;
			return;
		}
		
		updateTransferFlags(unitMessage);
		
		// search success flags, if everything is ok
		boolean transferSuccess = true;
		// Status becomes SUCCESS only when every flag is set; later calls then return at once.
		for(int i = 0; i < m_successFlags.length; i++) {
			if (!m_successFlags[i])
				transferSuccess = false;
		}
		
		if (transferSuccess)
			m_transferStatus = TRANSFER_SUCCESS;
	}

	/**
	 * 
	 * @param unitMessage
	 */
	private void updateTransferFlags(byte[] unitMessage) {
		// Byte 4 selects the indexed set, read unsigned; byte 3 gives the unit type, 4 meaning
		// type 2 and 2 meaning type 1. With any other byte 3 value, sets 2 and 34 check only op
		// light and instrument positions.
		int indexedSet = (unitMessage[4] & 0xFF);

		// unknown until the message tells otherwise
		byte unitType = 0;

		// check for excellis or compact
		if (unitMessage[3] == 4)
			unitType = 2;
		else if (unitMessage[3] == 2)
			unitType = 1;

		// CUP misc parameters
		if (indexedSet == PlanmecaCompactUnit.INDEXED_SET_1
				|| indexedSet == PlanmecaCompactUnit.INDEXED_SET_1_UBC) {

			// m_successFlags[0] will be CUP_MISC_PARAMS -parameter
			if (!m_successFlags[CUP_MISC_PARAMS]) {
				// Configuration settings are read only while this flag is unset, which the
				// constructor allows only when they were given.
				byte[] dataToSet = m_configSettings.getSettings();
				// The 76 configuration bytes are compared with message bytes 73 to 148; a shorter
				// message never matches.
				int offsetForCupMiscParams = 73;
				m_successFlags[CUP_MISC_PARAMS] = isDataSame(dataToSet, unitMessage, offsetForCupMiscParams);
			}

			// chair positions, BAMX presets, op light and instrument positions
		} else if ((indexedSet == PlanmecaCompactUnit.INDEXED_SET_2)
				|| (indexedSet == PlanmecaCompactUnit.INDEXED_SET_2_UBC)) {

			// parse parameter mode from indexed message
			byte parameterMode = unitMessage[76];

			// if excellis
			if (unitType == 2) {

				// handle chairposition message
				int flagToCheck = CUU_CHAIR_POS_MSG_1;

				// Modes 0, 1 and 2 select chair messages 1 to 3; mode n compares UBC bytes n*36 to
				// n*36+35 with message bytes 77 to 112, so mode 2 uses bytes 72 to 107.
				if (parameterMode == 0) {
					flagToCheck = CUU_CHAIR_POS_MSG_1;
					// chair position msg 2
				} else if (parameterMode == 1) {
					flagToCheck = CUU_CHAIR_POS_MSG_2;
					// chair position msg 3
				} else if (parameterMode == 2) {
					flagToCheck = CUU_CHAIR_POS_MSG_3;
				}
				if (!m_successFlags[flagToCheck]) {
					byte[] dataToSet = m_userSettings.get_UBC_ChairPositionSettings();
					int dataToSetOffset = parameterMode * PlanmecaCompactUnit.CUU_CHAIR_POS_SIZE_PER_MESSAGE;
					int msgOffset = 77;
					m_successFlags[flagToCheck] = isDataSame(
							dataToSet, dataToSetOffset, unitMessage, msgOffset, PlanmecaCompactUnit.CUU_CHAIR_POS_SIZE_PER_MESSAGE);
				}

			} else if (unitType == 1) {

				// Mode 0 compares all 36 chair bytes with the message from offset 77.
				if (parameterMode == 0) {
					if(!m_successFlags[CUI_CHAIR_POS]) {
						byte[] dataToSet = m_userSettings.getChairPositionSettings();						
						int msgOffset = 77;
						m_successFlags[CUI_CHAIR_POS] = isDataSame(dataToSet, unitMessage, msgOffset);
					}
				} else if (m_userSettings != null) {
					int flagToCheck = CUI_BAMX_PARAMS_MSG_1;					
					byte[] dataToSet = null;
					
					// Mode 1 checks BAMX bytes 0 to 29 and mode 2 bytes 30 to 59; any other mode
					// leaves dataToSet null and checks nothing.
					if (parameterMode == 1) {
						flagToCheck = CUI_BAMX_PARAMS_MSG_1;
						dataToSet = m_userSettings.getBAMXSettings();
					} else if (parameterMode == 2) {
						flagToCheck = CUI_BAMX_PARAMS_MSG_2;
						dataToSet = m_userSettings.getBAMXSettings();
					}					
					// if data is not processed yet
					if (!m_successFlags[flagToCheck] && (dataToSet != null)) {
						int dataToSetOffset = (parameterMode - 1) * PlanmecaCompactUnit.CUI_BAMX_PARAMS_SIZE_PER_MESSAGE;
						int msgOffset = 77;
						m_successFlags[flagToCheck] = isDataSame(
								dataToSet, dataToSetOffset, unitMessage, msgOffset, PlanmecaCompactUnit.CUI_BAMX_PARAMS_SIZE_PER_MESSAGE);
					}
				}
			}

			// check op light data
			if(!m_successFlags[OP_LIGHT_DATA]) {
				byte[] dataToSet = m_userSettings.getOpLightSettings();
		        // The 6 op light bytes sit at message bytes 113 to 118.
		        int opLightOffset = 113;
				m_successFlags[OP_LIGHT_DATA] = isDataSame(dataToSet, unitMessage, opLightOffset);
			}
			
			
			// check instrument positions
			if(!m_successFlags[INSTR_POSITION]) {
				byte[] dataToSet = m_userSettings.getInstrumentPositionSettings();
		        // The 8 instrument position bytes sit at message bytes 140 to 147.
		        int instrPositionDataOffset = 140;
				m_successFlags[INSTR_POSITION] = isDataSame(dataToSet, unitMessage, instrPositionDataOffset);
			}
			
			
			// instrument eeprom parameters
		} else if (indexedSet == PlanmecaCompactUnit.INDEXED_SET_3
					|| indexedSet == PlanmecaCompactUnit.INDEXED_SET_3_UBC) {

			if (!m_successFlags[INSTR_PARAMS]) {
				byte[] dataToSet = m_userSettings.getInstrumentSettings();
				// The 80 instrument bytes sit at message bytes 75 to 154.
				int instrParamsOffset = 2 + 73;
				m_successFlags[INSTR_PARAMS] = isDataSame(dataToSet, unitMessage, instrParamsOffset);
			}
			
		}
	}
	
    /**
     * Compares all of dataToSet with the message from messageOffset; null input or too few message
     * bytes gives false.
     */
    private static boolean isDataSame(byte[] dataToSet, byte[] message, int messageOffset) {
        if (dataToSet == null || message == null) {
			return false;
		}
        // first, check if there is space to compare...
        int maxCheckCount = message.length - messageOffset;
        if (dataToSet.length > maxCheckCount) {
        	return false;
        }

        boolean same = true;
        for (int i = 0, length = dataToSet.length; i < length; i++)
        {
          if (dataToSet[i] != message[i + messageOffset]) {
            same = false;
            break;
          }
        }
        return same;
      }
	
    /**
     * Compares dataLength bytes from each offset; false if either array is null or too short.
     */
    private static boolean isDataSame(byte[] dataToSet, int dataToSetOffset, byte[] message, int messageOffset, int dataLength){
		if (dataToSet == null || message == null) {
			return false;
		}

        /* check that enough space */
        if ((message.length - messageOffset) < dataLength) {
			return false;
		}

        if ((dataToSet.length - dataToSetOffset) < dataLength) {
			return false;
		}

        boolean same = true;
        for (int i = 0; i < dataLength; i++)
        {
          if (dataToSet[i + dataToSetOffset] != message[i + messageOffset]) {
            same = false;
            break;
          }
        }
        return same;
      }

}
