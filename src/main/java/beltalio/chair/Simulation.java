package beltalio.chair;

import java.util.List;

/**
 * The chair shown with the keypad types 6 and 7, which names its keypad type.
 */
public class Simulation extends AbstractChair
{
	private final int	m_keypadType;

	public Simulation(int keypadType)
	{
		m_keypadType = keypadType;
	}

	@Override
	protected List<String> getTextLines()
	{
		List<String> lines = super.getTextLines();
		lines.add(0, "Simulation, keypad type " + m_keypadType);
		return lines;
	}
}
