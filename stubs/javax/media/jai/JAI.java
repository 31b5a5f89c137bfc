// Stand-in for Java Advanced Imaging (JAI), which no registry serves: the two operations the suite
// calls, handed on to javax.imageio, which picks the reader from the content.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	/**
	 * "fileload" reads the file named by param (a String), "stream" reads param (an InputStream such
	 * as a SeekableStream). An unknown operation or unreadable image throws IllegalArgumentException.
	 */
	public static PlanarImage create(String operation, Object param) {
		BufferedImage image;
		try {
			if ("fileload".equals(operation))
				image = ImageIO.read(new File((String) param));
			else if ("stream".equals(operation))
				image = ImageIO.read((InputStream) param);
			else
				throw new IllegalArgumentException("JAI: unknown operation " + operation);
		} catch (IOException e) {
			throw new IllegalArgumentException("JAI " + operation + ": " + e.getMessage(), e);
		}
		if (image == null)
			throw new IllegalArgumentException("JAI " + operation + ": no reader for this image");
		return new PlanarImage(image);
	}
}
