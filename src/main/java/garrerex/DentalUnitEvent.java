/*
 * Immutable event raised by a dental unit. It carries a Types value, an int payload, its source
 * unit, an update flag, and the local date and time of construction packed into two ints. The
 * nested enums map numeric codes to constants through static lookup tables, so codes read from a
 * unit can be turned back into constants.
 */
package garrerex;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DentalUnitEvent {

	/**
	 * Cleaning states, each with a numeric code. The codes are not in declaration order and have
	 * gaps, so use the code and not ordinal().
	 */
	public static enum CleaningEventTypes {
		
		FLUSH_NOT_IN_PROGRESS(0),
		
		FLUSH_INSTR_FLUSH_STARTED(13),
		FLUSH_INSTR_FLUSH_FINISHED(15),
		FLUSH_INSTR_FLUSH_FAILED(114),
		
		FLUSH_INSTR_FLUSH_SHORT_STARTED(16),
		FLUSH_INSTR_FLUSH_LONG_STARTED(17),
		FLUSH_INSTR_FLUSH_SHORT_FINISHED(110),
		FLUSH_INSTR_FLUSH_LONG_FINISHED(111),
		FLUSH_INSTR_FLUSH_LONG_FAILED(112),
		FLUSH_INSTR_FLUSH_SHORT_FAILED(113),
		
		FLUSH_AUTO_STARTED(115),
		FLUSH_AUTO_FAILED(116),
		FLUSH_AUTO_FINISHED(117),
		
		FLUSH_WCS_STARTED(1),
		FLUSH_WCS_FINISHED(8),
		FLUSH_WCS_FAILED(9),		
		
		FLUSH_DUWL_STARTED(102),
		FLUSH_DUWL_FAILED(103),
		FLUSH_DUWL_FINISHED(104),
		
		FLUSH_SUCTION_DESINF_STARTED(99),
		FLUSH_SUCTION_DESINF_FINISHED(100),
		FLUSH_SUCTION_DESINF_FAILED(101);
		
		private final int code;
		
		/**
		 * Built once when the enum is initialized. The codes are distinct, so the map holds one
		 * entry per constant.
		 */
		private static Map<Integer, CleaningEventTypes> cleaningEventTypesByCode = new HashMap<>();
		
		static {
			for (CleaningEventTypes type : values()) {
				cleaningEventTypesByCode.put(type.getCode(), type);
			}
		}
		
		private CleaningEventTypes(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
		
		/**
		 * Returns null for a code no constant has. For example, 5 is not a cleaning code and gives
		 * null.
		 */
		public static CleaningEventTypes getCleaningEventTypeByCode(int code) {
			return cleaningEventTypesByCode.get(code);
		}
	}
	
	/**
	 * Event kinds keyed by code. Codes 26 and 35 to 39 have no constant, so
	 * getDentalUnitEventTypeByCode returns null for them.
	 */
	public static enum Types
	{
		NOTHING(0),
		DISPLAY_DATA_CHANGED(1),
		INDICATORS_CHANGED(2),
		CHAIR_SEAT_HEIGHT(3),
		CHAIR_BACKREST_ANGLE(4),
		@Deprecated ACTIVE_INSTRUMENT_CHANGED(5),
		@Deprecated INST_PARAM_CHANGED(6),
		HELP_CODE_CHANGED(7),
		DIAGNOSTIC_CONDITION_ASSERTED(8),
		DIAGNOSTIC_CONDITION_NEGATED(9),
		INSTRUMENT_POWER_LEVEL(10),
		OPLIGHT_LEVEL_CHANGED(11),
		SYRINGE_ACTIVE_CHANGED(12),
		CONNECTION_LOST(13),
		CHAIR_HEADREST_POSITION(14),
		KEY_PRESSED(15),
		KEY_RELEASED(16),
		CONNECTION_ESTABLISHED(17),
		IMAGE_SAVE_REQUEST(18),
		IMAGE_FREEZE_TOGGLE_REQUEST(19),
		CAMERA_ACTIVATED(20),
		CAMERA_DEACTIVATED(21),
		CHAIR_LEGREST_ANGLE(22),
		SERVICE_MODE_CHANGED(23),
		CHAIR_MOTORLIGHT_POSITION(24),
		SUCTION_CHANGED(25),
		WC_OPERATION_STATUS_CHANGED(27),
		FIRMWARE_VERSION_CHANGED(28),
		DEBUG_MESSAGE_CHANGED(29),
		ACTIVE_INSTR_POS_CHANGED(30),
		INST_PARAM_CHANGED_FOR_POSITION(31),
		SWIVELS_CHANGED(32),
		CUSPIDOR_STATE_CHANGED(33),
		CHAIR_BACKREST_LENGTH(34),
		
		ENTER_IMAGE_VIEW_MODE_REQUEST(40),
		EXIT_IMAGE_VIEW_MODE_REQUEST(41),
		NEXT_IMAGE_REQUEST(42),
		PREVIOUS_IMAGE_REQUEST(43),
		IMAGE_ZOOM_IN_REQUEST(44),
		IMAGE_ZOOM_OUT_REQUEST(45),
		
		SETTINGS_TRANSFER_SUCCESS(120),
		SETTINGS_TRANSFER_FAILED(121),
		
		SPRAY_WATER_CHANGED(122),
		SPRAY_AIR_CHANGED(123); 
		
		private final int code;
		
		/**
		 * Filled by the static block below, which runs after every constant exists, so values() is
		 * complete.
		 */
		private static Map<Integer, Types> dentalUnitEventTypesByCode = new HashMap<>();
		
		static {
			for (Types type : values()) {
				dentalUnitEventTypesByCode.put(type.getCode(), type);
			}
		}
		
		private Types(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
		
		public static Types getDentalUnitEventTypeByCode(int code) {
			return dentalUnitEventTypesByCode.get(code);
		}
	};

	private Types m_Type;
	
	private int m_Value;
	
	/**
	 * The unit that raised the event. The constructor does not check it for null.
	 */
	private DentalUnit m_Source;

	/**
	 * Both fields hold the time of construction, not the time the listener receives the event.
	 */
	private int m_WhenDate;
	
	private int m_WhenTime;

	private boolean m_IsUpdate;

	/**
	 * Date packs as year times 10000 plus month times 100 plus day. Time packs as hour times 10^7,
	 * plus minute times 10^5, plus second times 1000, plus milliseconds. The largest time,
	 * 235959999, fits in an int.
	 */
	private static final int YEAR_SCALE   = 10000;
	private static final int MONTH_SCALE  = 100;
	private static final int HOUR_SCALE   = 10000000;
	private static final int MINUTE_SCALE = 100000;
	private static final int SECOND_SCALE = 1000;
	
	
	/**
	 * value is stored as given, and its meaning depends on type. The timestamp comes from
	 * Calendar.getInstance, so it uses the default time zone.
	 */
	public DentalUnitEvent(DentalUnit source, Types type, int value, boolean isUpdate)
	{
		m_Type = type;

		m_Source = source;

		Calendar now = Calendar.getInstance();

		m_WhenDate = getDateInt(now);
		
		m_WhenTime = getTimeInt(now);
		
		m_IsUpdate = isUpdate;
		
		m_Value = value;
	}

	public int getWhenDate(){
		return m_WhenDate;
	}
		
	
	public DentalUnit getSource(){
		return m_Source;
	}

		
	public int getWhenTime(){
		return m_WhenTime;
	}

	
	public Types getType(){
		return m_Type;
	}	
	
	public int getValue()
	{
		return m_Value;
	}

	
	/**
	 * Returns the isUpdate flag given to the constructor unchanged.
	 */
	public boolean isUpdateEvent(){
		return m_IsUpdate;
	}
	
	/**
	 * Creates a date integer of the form YYYYMMDD
	 */
	private static int getDateInt(Calendar rightNow)
	{
		// Calendar.MONTH counts from 0, so the 1 is added before scaling to get a month from 1 to
		// 12.
		return rightNow.get(Calendar.YEAR) * YEAR_SCALE + (rightNow.get(Calendar.MONTH) + 1) * MONTH_SCALE + rightNow.get(Calendar.DATE);
	}

	/**
	 * Creates a time integer of the form HHMMSSmmm (24-hour clock)
	 */
	private static int getTimeInt(Calendar rightNow)
	{
		// Calendar.HOUR runs 0 to 11. Adding 12 after noon gives a 24-hour value: 3 PM is 3 + 12 =
		// 15, noon is 0 + 12 = 12, and midnight stays 0.
		int hr = 0;
		if (rightNow.get(Calendar.AM_PM) == Calendar.PM)
			hr = 12;

		// Example: 14:05:09.123 gives 140000000 + 500000 + 9000 + 123 = 140509123.
		return (rightNow.get(Calendar.HOUR)+hr) * HOUR_SCALE
		 + rightNow.get(Calendar.MINUTE) * MINUTE_SCALE
		  +  rightNow.get(Calendar.SECOND) * SECOND_SCALE + rightNow.get(Calendar.MILLISECOND);
	}

    /**
     * The type name follows Object.toString with no separator. A null type given to the
     * constructor makes this throw NullPointerException.
     */
    @Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append(super.toString());
		sb.append(m_Type.toString());
		
		return sb.toString();
	}
}
