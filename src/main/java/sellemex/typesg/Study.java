/*
 * Holds a study's id, date and time as integers, each with a getter and setter. Time as HHmmss
 * drops its leading zero, so 08:05:00 is stored as 80500.
 */
package sellemex.typesg;

/**
 * A study: id, date (yyyyMMdd) and time (HHmmss).
 */
public class Study {
	private int m_studyID;
	private int m_studyDate;
	private int m_studyTime;

	public int getStudyID() {
		return m_studyID;
	}

	public void setStudyID(int studyID) {
		m_studyID = studyID;
	}

	public int getStudyDate() {
		return m_studyDate;
	}

	public void setStudyDate(int studyDate) {
		m_studyDate = studyDate;
	}

	public int getStudyTime() {
		return m_studyTime;
	}

	public void setStudyTime(int studyTime) {
		m_studyTime = studyTime;
	}
}
