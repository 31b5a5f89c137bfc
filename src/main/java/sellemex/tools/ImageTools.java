package sellemex.tools;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

/**
 * Image helpers.
 */
public class ImageTools {

	private ImageTools() {
	}

	/** A palette (indexed) image becomes an RGB(A) image of the same colours; others stay as they are. */
	public static BufferedImage changeIndexToComponentCM(BufferedImage image) {
		if (image != null && image.getColorModel() instanceof IndexColorModel) {
			IndexColorModel icm = (IndexColorModel) image.getColorModel();
			return icm.convertToIntDiscrete(image.getRaster(), false);
		}
		return image;
	}

	/**
	 * The last resort for JPEG files that no Java reader takes (12-bit data): the native Windows
	 * reader imageProJ.dll. It is not part of this suite, so no image is read: null.
	 */
	public static BufferedImage readJpegWithImageProJ(String fileName) {
		return null;
	}
}
