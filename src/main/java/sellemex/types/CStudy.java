/*
 * Wraps one study record and hands it back unchanged.
 */
package sellemex.types;

import sellemex.typesg.Study;

/**
 * A study.
 */
public class CStudy {
	private Study m_Study;

	public CStudy(Study study) {
		m_Study = study;
	}

	public Study getStudy() {
		return m_Study;
	}
}
