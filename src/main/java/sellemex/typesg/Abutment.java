package sellemex.typesg;

/**
 * The abutment of an implant.
 */
public class Abutment {
	private int m_updatedDate;

	public int getUpdatedDate() {
		return m_updatedDate;
	}

	public void setUpdatedDate(int updatedDate) {
		m_updatedDate = updatedDate;
	}
}
