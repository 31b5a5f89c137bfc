package sellemex.typesg;

/**
 * An attribute of a 3D view.
 */
public class ViewAttrib {
	private int m_attribID;

	public int getAttribID() {
		return m_attribID;
	}

	public void setAttribID(int attribID) {
		m_attribID = attribID;
	}
}
