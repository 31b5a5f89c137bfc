package sellemex.typesg;

/**
 * An implant placed in an image.
 */
public class Implant {
	private int m_updatedDate;

	public int getUpdatedDate() {
		return m_updatedDate;
	}

	public void setUpdatedDate(int updatedDate) {
		m_updatedDate = updatedDate;
	}
}
