// Stand-in for Java Advanced Imaging's PlanarImage (see JAI.java): an image decoded by javax.imageio.
package javax.media.jai;

import java.awt.image.BufferedImage;

public class PlanarImage {
	private final BufferedImage m_Image;

	PlanarImage(BufferedImage image) {
		m_Image = image;
	}

	public BufferedImage getAsBufferedImage() {
		return m_Image;
	}
}
