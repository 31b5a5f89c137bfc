package solmetra.typesg;

/**
 * A diagnostic event of a device: device, code, date (yyyyMMdd) and time (HHmmss).
 */
public class DiagnosticEvent {
	private int m_DeviceID;
	private int m_DiagnosticCode;
	private int m_EventDate;
	private int m_EventTime;

	public DiagnosticEvent(int deviceID, int diagnosticCode, int eventDate, int eventTime) {
		m_DeviceID = deviceID;
		m_DiagnosticCode = diagnosticCode;
		m_EventDate = eventDate;
		m_EventTime = eventTime;
	}

	public int getDeviceID() {
		return m_DeviceID;
	}

	public int getDiagnosticCode() {
		return m_DiagnosticCode;
	}

	public int getEventDate() {
		return m_EventDate;
	}

	public int getEventTime() {
		return m_EventTime;
	}
}
