package ralradex.tools;

/**
 * A date as yyyyMMdd and a time as HHmmss, each as a number.
 */
public class RxDateTime {
	public int m_Date;
	public int m_Time;
}
