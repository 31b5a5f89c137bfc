package beltalio;

import java.awt.Color;

/**
 * Colors shared by the panels.
 */
public class UIConstants
{
	public static final Color COLOR_IMAGE_BORDER = Color.GRAY;

	private UIConstants()
	{
	}
}
