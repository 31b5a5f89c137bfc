package beltalio.chair;

import java.util.List;

/** The lines of text a chair view draws under its drawing. */
public class ChairText
{
	public static List<String> of(Object chair)
	{
		return ((AbstractChair) chair).getTextLines();
	}
}
