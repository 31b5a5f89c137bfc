package fenvemex;

import org.apache.log4j.Logger;

import obmenix.CompactConfigurationSettings;
import obmenix.CompactUserSettings;

public class CompactUnitComm extends UnitComm {
	private static final Logger logger = Logger.getLogger(CompactUnitComm.class);

	private class SettingsSendState {
		protected static final int IDLE = 0;
		protected static final int SEND_INDEXED_SET_1 = 2;
		protected static final int SEND_INDEXED_SET_2 = 3;
		protected static final int SEND_INDEXED_SET_3 = 4;
		protected static final int SEND_INDEXED_SET_5 = 5;
		protected static final int SEND_RELEASE = 6;
		protected static final int FINISHED = 7;

		private static final int MAX_TRY_COUNT = 5;
		
		private int m_state;
		private boolean m_send_successful;
		private int m_tryCount;

		SettingsSendState() {
			m_state = IDLE;
			m_send_successful = false;
			m_tryCount = 0;
		}

		protected int getState() {
			return m_state;
		}
		
		protected void setFinished() {
			m_state = FINISHED;
		}

		/**
		 * Moves one step on, never past FINISHED, and clears the try count and success flag so
		 * each step gets its own MAX_TRY_COUNT attempts.
		 */
		protected int nextState() {
			m_state += 1;
			if (m_state > FINISHED) {
				m_state = FINISHED;
			}

			m_tryCount = 0;
			m_send_successful = false;

			return m_state;
		}

		protected boolean getSuccess() {
			return m_send_successful;
		}

		protected void setSuccess(boolean p_success) {
			m_send_successful = p_success;
		}

		protected int getTryCount() {
			return m_tryCount;
		}

		protected void incTryCount() {
			m_tryCount++;
		}
	}

	private int m_MessageVersionID = 0;
	protected DentalUnitProxyImpl m_proxy;
	private int m_DentalUnitType = 0;
	protected static byte B_LOCK_ALL = (byte) 0xFF;
	protected static byte B_LOCK_CHAIR_INSTR_SUCTION = 0x74;
	protected static byte B_LOCK_NONE = 0x00;
	private byte m_LockStateToSet = B_LOCK_NONE;
	
	private byte m_curLockState;
	private boolean m_startSendingSettings = false;
	private SettingsSendState m_settingsSendState = new SettingsSendState();
	private CompactUserSettings m_UserSettings;
	private CompactConfigurationSettings m_ConfSettings;
	private byte m_unitLockStateBeforeSend = B_LOCK_NONE;
	
	private byte [] m_currentCupMiscParams = new byte[76];			
	
	private boolean m_sendServiceModeData = false;
	
	
	public CompactUnitComm(DentalUnitProxyImpl proxy) {
		this.m_proxy = proxy;
	}
	
	/**
	 * Starts nothing itself: it stores the settings and raises a flag that the next getTxMessage
	 * picks up. Requests without user settings, or made while a send is in progress, are dropped;
	 * ConfSettings is optional and, when given, switches dataset 1 to service mode data.
	 */
	protected void sendUserSettingsToUnit(CompactUserSettings UserSettings, CompactConfigurationSettings ConfSettings) {
		// user settings are required to send anything
		if(UserSettings == null && ConfSettings == null) {
			return;
		}
		if(UserSettings == null && ConfSettings != null) {
			return;
		}

		// check if we are already sending settings - settings send is in progress, 
		// ignore new settings
		if (m_settingsSendState.getState() != SettingsSendState.IDLE) {
			return;
		}
		
		// store current unit lock state to release it later
		m_unitLockStateBeforeSend = m_curLockState;

		// store user settings and start sending process        
		m_UserSettings = UserSettings;
		m_ConfSettings = ConfSettings;
		m_sendServiceModeData = (m_ConfSettings != null);
		m_settingsSendState = new SettingsSendState();
		m_startSendingSettings = true;
	}
	
	protected void setLockState(int p_lockState) {
		// Other values leave the lock state unchanged. During a settings send it is overwritten on
		// every frame anyway.
		if (p_lockState == 1) {
			m_LockStateToSet = B_LOCK_ALL;			
		}
		else if (p_lockState == 0) {
			m_LockStateToSet = B_LOCK_NONE;
		}
	}
	
	@Override
	protected void setKeypadCode(byte[] b) {
		m_proxy.fillInKeypadCode(b);
	}

	protected int getUnitType() {
		return m_DentalUnitType;
	}
	
	@Override
	protected void processMessage(byte[] b) {
		// Parsed locally first so unit type, lock state and send confirmation are current before
		// the proxy sees the message.
		handleMessage(b);
		m_proxy.sendMessage(b);
	}

	@Override
	protected void unitConnected() {
		m_proxy.unitConnected();
	}

	@Override
	protected void unitConnectionLost() {
		m_proxy.unitConnectionLost();
	}

	private void handleMessage(byte[] line) {
		byte Msg_VersionID = parseMessageVerID(line);
		parseUnitType(line);

		if (Msg_VersionID == 1) {
			saveCupMiscParamsEepromData(line);
			parseUnitLockSettings(line);
		}

		// check if settings are successfully applied
		if (m_settingsSendState.getState() != SettingsSendState.IDLE) {
			m_settingsSendState.setSuccess(true);
		}
	}

	private static byte parseMessageVerID(byte[] b) {
		// Only the two low bits count, so the result is always 0 to 3.
		return (byte) (b[4] & 0x03);
	}

	private void parseUnitType(byte[] b) {
		// Other codes leave the previously parsed type unchanged.
		if (b[3] == 0x04) {
			m_DentalUnitType = 2; 
		}
		else if (b[3] == 0x02) {
			m_DentalUnitType = 1; 
		}
	}

	private void saveCupMiscParamsEepromData(byte[] line) {
		// Copies message bytes 73 to 148; with the lock byte at 150, a version 1 message must be
		// at least 151 bytes long.
		for (int i = 0; i < m_currentCupMiscParams.length; i++) {
			m_currentCupMiscParams[i] = line[i + 73];
		}
	}

	private void parseUnitLockSettings(byte[] line) {
		m_curLockState = line[150];
	}

	@Override
	protected int getTxMessage(byte[] Binary8BitData) {
		int Binary8BitSendDataPtr = 0;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x02;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x08;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x0c;

		// check if we have to start with sending new settings to dental unit
		if (m_startSendingSettings) {
			m_startSendingSettings = false;
			m_settingsSendState = new SettingsSendState();
			// From IDLE this lands on state 1, which has no dataset: the first frame carries only
			// the lock-all byte with version 0, and dataset 1 follows after the unit answers.
			m_settingsSendState.nextState();
		}

		// check if we are in settings send state
		if (m_settingsSendState.getState() != SettingsSendState.IDLE) {
			// check if settings have been successfully sent
			if (m_settingsSendState.getSuccess()) {
				// prepare to send next setting only after a successful
				// confirmation that the previous settings got applied on dental unit
				m_settingsSendState.nextState();
				if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_5) {
					// dataset 5 is skipped for type 2 units
					if (m_DentalUnitType == 2) {
						m_settingsSendState.nextState();
					}
				}
			}
			else {
				// check if it's time to give up
				if (m_settingsSendState.getTryCount() >= SettingsSendState.MAX_TRY_COUNT) {
					// give up on sending all settings
					m_settingsSendState.setFinished();
				}
			}

			// check if we have to send the same setting again or we sent everything we can
			if (m_settingsSendState.getState() != SettingsSendState.FINISHED) {
				// we have to send the same setting again
				m_settingsSendState.incTryCount(); // update try counter 

				// on release, restore the lock state from before sending
				if (m_settingsSendState.getState() == SettingsSendState.SEND_RELEASE) {
					// send release lock command to dental chair
					m_LockStateToSet = m_unitLockStateBeforeSend; 
				}
				else {
					// keep dental chair locked for settings send, even if last state has been unlocked
					m_LockStateToSet = B_LOCK_ALL; 
				}
			
				// check if we have to send settings and if yes, which
				// -> generic setting send-out
				if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_1) {
					// send settings indexed set 1
					m_MessageVersionID = 1; 
				}
				else if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_2) {
					// send settings indexed set 2
					m_MessageVersionID = 2; 
				}
				else if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_3) {
					// send settings indexed set 3
					m_MessageVersionID = 3; 
				}
				else if (m_settingsSendState.getState() == SettingsSendState.SEND_INDEXED_SET_5) {
					// send settings indexed set 5
					m_MessageVersionID = 5; 
				}
				else {
					m_MessageVersionID = 0;
				}
			}
			else {
				// we sent all settings we got
				// send release lock command to dental chair
				m_LockStateToSet = m_unitLockStateBeforeSend; 
				m_MessageVersionID = 0;
				// reset send state
				m_settingsSendState = new SettingsSendState();
			}
		}

		byte messageVersionId = (byte) (m_MessageVersionID & 0xff);
				
		if (getUnitType() == 2) {
			// Type 2 units take the version ID with 0x20 added, e.g. dataset 3 goes out as 0x23.
			messageVersionId += 0x20;
		}
		
		Binary8BitData[Binary8BitSendDataPtr++] = messageVersionId; // Message_VersionID
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;
		setKeypadCode(Binary8BitData);
		// Fixed at index 8, after the four header bytes and bytes 4 to 7.
		Binary8BitData[Binary8BitSendDataPtr++] = m_LockStateToSet;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;
		Binary8BitData[Binary8BitSendDataPtr++] = (byte) 0x00;

	    // dataset 1 contains cup / misc parameters and operation light
	    if (m_MessageVersionID == 1) {
	    	logger.info("PlanLink-proxy: Sending dataset 1 to dental unit");

	    	byte [] cupMiscParams = null;
	    	// Outside service mode the cup/misc bytes last read from the unit are echoed back, so
	    	// only the operating light values change.
	    	if(m_sendServiceModeData) {
	    		cupMiscParams = m_ConfSettings.getSettings();
	    	}
	    	else {
	    		cupMiscParams = m_currentCupMiscParams;
	    	}
	    	byte [] opLightParams = m_UserSettings.getOpLightSettings();
	    	
	        for(int i=0; i < 76; i++) {
	            Binary8BitData[Binary8BitSendDataPtr++] = cupMiscParams[i];
	        }
	        
	        for(int i=0; i < 6; i++){
	            Binary8BitData[Binary8BitSendDataPtr++] = opLightParams[i];
	        }	        
	    }

	    // dataset 2 contains chair positions
	    if (m_MessageVersionID == 2) {
	    	logger.info("PlanLink-proxy: Sending dataset 2 to dental unit");
			if (m_DentalUnitType == 2) {
				byte [] settings = m_UserSettings.get_UBC_ChairPositionSettings();
				for(int i = 0; i < settings.length; i++) {
					Binary8BitData[Binary8BitSendDataPtr++] = settings[i]; 
				}
			}
			else {
				byte [] settings = m_UserSettings.getChairPositionSettings();
				for(int i = 0; i < settings.length; i++) {
					Binary8BitData[Binary8BitSendDataPtr++] = settings[i]; 
				}
			} 
		}
	    
	    // dataset 3 contains instrument positions and settings
	    if (m_MessageVersionID == 3) {
	    	logger.info("PlanLink-proxy: Sending dataset 3 to dental unit");
			byte [] posSettings = m_UserSettings.getInstrumentPositionSettings();
			for(int i = 0; i < posSettings.length; i++) {
				Binary8BitData[Binary8BitSendDataPtr++] = posSettings[i]; 
			}
			
			byte [] instrSettings = m_UserSettings.getInstrumentSettings();
			for(int i = 0; i < instrSettings.length; i++) {
				Binary8BitData[Binary8BitSendDataPtr++] = instrSettings[i]; 
			}
		}
	    
	    if (m_MessageVersionID == 4) {
	    	logger.info("PlanLink-proxy: Sending dataset 4 to dental unit");
		}
	    
	    // dataset 5 contains BAMX settings
	    if (m_MessageVersionID == 5) {
	    	logger.info("PlanLink-proxy: Sending dataset 5 to dental unit");
	    	
			if (m_DentalUnitType == 1) {
				byte[] bamxSettings = m_UserSettings.getBAMXSettings();
				for(int i = 0; i < bamxSettings.length; i++) {
					Binary8BitData[Binary8BitSendDataPtr++] = bamxSettings[i]; 
				}
			}
		}

	    // recalculate packet size and checksum
	    Binary8BitData[0] = (byte)(Binary8BitSendDataPtr & 0xff);

	    // Add up all bytes of the packet:
	    byte sum=0x00;
	    for(int i=0; i < Binary8BitSendDataPtr ; i++){
	        sum += Binary8BitData[i];
	    }
	    
	    // Equals ~sum, so all bytes of the packet, byte 5 included, add up to 0xFF modulo 256,
	    // provided byte 5 holds 0 when summed. Example: a sum of 0x34 gives 0xCB.
	    Binary8BitData[5] = (byte) (-1 - sum);

		return Binary8BitSendDataPtr;
	}
}
