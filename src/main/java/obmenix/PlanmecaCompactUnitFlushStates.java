package obmenix;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are not contiguous: 12 and 16 to 30 have no constant.
 */
public enum PlanmecaCompactUnitFlushStates {
	

	FLUSH_NONE                              (0),  //Nothing happenig, possibly reserved for modifying
	FLUSH_WCS_CYCLE_STARTED                 (1),  //WCS initialized, started and cycle run begins
	FLUSH_WCS_WAIT_BOTTLE                   (2),  //WCS Waiting for bottle
	FLUSH_WCS_SPREAD_DESINF                 (3),  //DCS spreads desinf
	FLUSH_WCS_WAIT_FOR_CONTINUE             (4),  //DCS waits for user press to continue
	FLUSH_WCS_BOTTLE_FLUSHING               (5),  //WCS flushes single bottles
	FLUSH_WCS_FLUSH_STARTED                 (6),  //WCS fully ready to start flush
	FLUSH_WCS_UNIT_FLUSHING                 (7),  //DCS flushes unit
	FLUSH_WCS_PASSED_WAIT_ACK               (8),  //DCS waits for ack from OP for passing
	FLUSH_WCS_FAILED_FLUSH_STARTED          (9),  //WCS started but DCS ready to send failure info
	FLUSH_WCS_FAILED_UNIT_FLUSHING          (10),  //DCS flushes unit after failure
	FLUSH_WCS_FAILED_WAIT_ACK               (11),  //DCS waits for ack from OP from failure
	FLUSH_INSTR_FLUSH_STARTED               (13), //iFlush fully ready to start flush
	FLUSH_INSTR_FLUSH_PROGESSING            (14), //iFlush flushing in progress
	FLUSH_INSTR_FLUSH_END_WAIT_ACK          (15), //iFlush flush done, waiting for ack
	FLUSH_DESINF_STCS_WAITING_HOSESANDSTART (31), //DeSinf - Finally ready to filling...
	FLUSH_DESINF_STCS_FEEDING               (32), //DeSinf - STCS is in feeding
	FLUSH_DESINF_STCS_WAITING_DESINFTIME    (33), //DeSinf - Waiting for desinf time -> wash
	FLUSH_DESINF_STCS_FLUSHING              (34), //DeSinf - Washing pipes with tap water
	FLUSH_DESINF_STCS_CANCELLED_WAITING     (35), //DeSinf - Feeding/timing cancelled
	FLUSH_DESINF_STCS_READY_WAITING_HOSESANDTOP (36); // DeSinf - Flushing ready, remove hoses
		
	private final int code;

	PlanmecaCompactUnitFlushStates(int code) {
		this.code = code;
	}

	/**
	 * Return the numeric value of the type.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Filled once from values(); each code must be unique or a later constant would replace an
	 * earlier one in the map.
	 */
	private static Map<Integer, PlanmecaCompactUnitFlushStates> flushStatesByCode = new HashMap<Integer, PlanmecaCompactUnitFlushStates>();

	static {
		for (PlanmecaCompactUnitFlushStates type : PlanmecaCompactUnitFlushStates.values()) {
			flushStatesByCode.put(type.getCode(), type);
		}

	}

	/**
	 * Returns null for any code without a constant, for example 12 or 99.
	 */
	public static PlanmecaCompactUnitFlushStates getFlushStateByCode(int code) {
		return flushStatesByCode.get(code);
	}
	

}
