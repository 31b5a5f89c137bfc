package ralradex.tools;

import java.util.Calendar;

/**
 * Date and time helpers.
 */
public class RxTimeTools {

	private RxTimeTools() {
	}

	/** The current local date and time. */
	public static RxDateTime getRxDateTime() {
		Calendar c = Calendar.getInstance();
		RxDateTime dt = new RxDateTime();
		dt.m_Date = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		dt.m_Time = c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND);
		return dt;
	}
}
