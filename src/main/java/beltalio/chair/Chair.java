package beltalio.chair;

/**
 * The chair of a Compact unit.
 */
public class Chair extends AbstractChair
{
	public Chair()
	{
	}
}
