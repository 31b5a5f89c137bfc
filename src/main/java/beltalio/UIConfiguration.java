package beltalio;

/**
 * How the panels of a UIFactory are laid out; the default is the full-size layout.
 */
public class UIConfiguration
{
	public UIConfiguration()
	{
	}

	public boolean isInSmallMode()
	{
		return false;
	}
}
