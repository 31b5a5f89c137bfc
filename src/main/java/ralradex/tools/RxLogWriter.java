package ralradex.tools;

import org.apache.log4j.Logger;

/**
 * Writes messages to the log4j log.
 */
public class RxLogWriter {

	private static final Logger m_Logger = Logger.getLogger(RxLogWriter.class);

	private RxLogWriter() {
	}

	public static void writeLogMsg(String msg) {
		m_Logger.info(msg);
	}

	/** With bPrint true the message also goes to standard output. */
	public static void writeLogMsg(String msg, boolean bPrint) {
		m_Logger.info(msg);
		if (bPrint)
			System.out.println(msg);
	}

	public static void writeLogMsg(String msg, Exception ex) {
		m_Logger.error(msg, ex);
	}
}
