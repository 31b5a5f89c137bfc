package beltalio.images;

/**
 * Anchor for the icon resources that lie next to this class (UITools.loadIcon(ImageRes.class,
 * name)). Where the art is missing, blank.png stands in for it.
 */
public class ImageRes
{
	/** The blank placeholder icon. */
	public static final String BLANK = "blank.png";

	private ImageRes()
	{
	}
}
