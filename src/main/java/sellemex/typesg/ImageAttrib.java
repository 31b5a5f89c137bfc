/*
 * Holds one image attribute as id, type and string value. CImage finds and replaces attributes by
 * type alone, so the id plays no part in its lookups.
 */
package sellemex.typesg;

/**
 * An attribute of an image: its type and value.
 */
public class ImageAttrib {
	private int m_attribID;
	private int m_attribType;
	private String m_attribValue;

	public int getAttribID() {
		return m_attribID;
	}

	public void setAttribID(int attribID) {
		m_attribID = attribID;
	}

	public int getAttribType() {
		return m_attribType;
	}

	public void setAttribType(int attribType) {
		m_attribType = attribType;
	}

	public String getAttribValue() {
		return m_attribValue;
	}

	public void setAttribValue(String attribValue) {
		m_attribValue = attribValue;
	}
}
