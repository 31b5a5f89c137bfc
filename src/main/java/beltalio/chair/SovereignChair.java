package beltalio.chair;

import java.util.List;

/**
 * The chair of a Sovereign unit, which also has base and chair swivels, a bowl and a backrest of
 * variable length.
 */
public class SovereignChair extends AbstractChair
{
	private double	m_baseSwivel;
	private double	m_chairSwivel;
	private int		m_bowlAngle;
	private int		m_backrestLength;

	public SovereignChair()
	{
	}

	public void setBaseSwivelAngle(double angle)
	{
		m_baseSwivel = angle;
		repaint();
	}

	public void setChairSwivelAngle(double angle)
	{
		m_chairSwivel = angle;
		repaint();
	}

	public void setBowlAngle(int angle)
	{
		m_bowlAngle = angle;
		repaint();
	}

	public void setBackrestLength(int length)
	{
		m_backrestLength = length;
		repaint();
	}

	@Override
	protected int getBackrestExtension()
	{
		return Math.max(0, Math.min(m_backrestLength, 300)) / 10;
	}

	@Override
	protected List<String> getTextLines()
	{
		List<String> lines = super.getTextLines();
		lines.add("Swivels base " + m_baseSwivel + "° chair " + m_chairSwivel + "°");
		lines.add("Bowl " + m_bowlAngle + "  Backrest length " + m_backrestLength);
		return lines;
	}
}
