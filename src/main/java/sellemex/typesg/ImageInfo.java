/*
 * Plain holder for an image's stored facts, with one getter and one setter per field. Date and
 * time are whole numbers, so a time of 09:30:15 is stored as 93015 and its leading zero is not
 * kept. Type, subtype and format are free strings and may be null.
 */
package sellemex.typesg;

/**
 * The stored facts of an image: id, date (yyyyMMdd), time (HHmmss), type, subtype and format.
 */
public class ImageInfo {
	/**
	 * This id is the one CDecodedImage reports through getImageID.
	 */
	private int m_imageID;
	private int m_imageDate;
	private int m_imageTime;
	private String m_imageType;
	private String m_imageSubType;
	private String m_imageFormat;

	public int getImageID() {
		return m_imageID;
	}

	public void setImageID(int imageID) {
		m_imageID = imageID;
	}

	public int getImageDate() {
		return m_imageDate;
	}

	public void setImageDate(int imageDate) {
		m_imageDate = imageDate;
	}

	public int getImageTime() {
		return m_imageTime;
	}

	public void setImageTime(int imageTime) {
		m_imageTime = imageTime;
	}

	public String getImageType() {
		return m_imageType;
	}

	public void setImageType(String imageType) {
		m_imageType = imageType;
	}

	public String getImageSubType() {
		return m_imageSubType;
	}

	public void setImageSubType(String imageSubType) {
		m_imageSubType = imageSubType;
	}

	public String getImageFormat() {
		return m_imageFormat;
	}

	public void setImageFormat(String imageFormat) {
		m_imageFormat = imageFormat;
	}
}
