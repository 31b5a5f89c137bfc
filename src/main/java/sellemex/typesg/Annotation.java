/*
 * Holds an annotation's id and type as plain integers. Each is zero until set, and neither value
 * is checked.
 */
package sellemex.typesg;

/**
 * An annotation drawn on an image.
 */
public class Annotation {
	private int m_annotationID;
	private int m_annotationType;

	public int getAnnotationID() {
		return m_annotationID;
	}

	public void setAnnotationID(int annotationID) {
		m_annotationID = annotationID;
	}

	public int getAnnotationType() {
		return m_annotationType;
	}

	public void setAnnotationType(int annotationType) {
		m_annotationType = annotationType;
	}
}
