package sellemex.types;

import java.awt.image.BufferedImage;

import sellemex.typesg.ImageInfo;

/**
 * An image's info and its decoded pixels; the pixels are null when only the header was read.
 */
public class CDecodedImage {
	private ImageInfo m_ImageInfo;
	private BufferedImage m_Image;

	public CDecodedImage(ImageInfo imageInfo, BufferedImage image) {
		m_ImageInfo = imageInfo;
		m_Image = image;
	}

	public ImageInfo getImageInfo() {
		return m_ImageInfo;
	}

	public int getImageID() {
		return m_ImageInfo.getImageID();
	}

	public BufferedImage getImage() {
		return m_Image;
	}
}
