package beltalio.controlpanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import garrerex.DentalUnit;

/**
 * A control panel of a Compact unit: its name, the display bytes it was given (as characters)
 * and a lamp for each of the 24 indicator bits, lit for those in the indicator set it was given.
 */
public abstract class AbstractControlPanel extends JPanel
{
	private static final int	INDICATOR_COUNT	= 24;

	private final String		m_title;
	private final boolean		m_hasDisplay;
	private byte[]				m_display		= new byte[0];
	private Set<Integer>		m_indicators	= new HashSet<Integer>();
	protected DentalUnit		m_unit;
	protected int				m_userRights;

	protected AbstractControlPanel(String title, boolean hasDisplay)
	{
		m_title = title;
		m_hasDisplay = hasDisplay;
		setPreferredSize(new Dimension(219, hasDisplay ? 110 : 80));
	}

	public void setUnit(DentalUnit unit)
	{
		m_unit = unit;
	}

	public void setUserRights(int rights)
	{
		m_userRights = rights;
	}

	/** Shows the display bytes; the flag repaints at once. */
	public void setDisplay(byte[] display, boolean refresh)
	{
		m_display = display.clone();
		if (refresh)
		{
			repaint();
		}
	}

	/** Each indicator is a bit value (1, 2, 4, ...). */
	public void setIndicators(Set<Integer> indicators)
	{
		m_indicators = new HashSet<Integer>(indicators);
		repaint();
	}

	/** The display bytes as text, '.' for a byte that is not a printable character. */
	static String displayText(byte[] display)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : display)
		{
			text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
		}
		return text.toString();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.setColor(Color.BLACK);
		g.drawString(m_title, 6, 15);
		int y = 24;
		if (m_hasDisplay)
		{
			g.fillRect(6, y, 120, 30);
			g.setColor(Color.GREEN);
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
			g.drawString(displayText(m_display), 12, y + 22);
			y += 40;
		}
		for (int i = 0; i < INDICATOR_COUNT; i++)
		{
			int x = 6 + (i % 12) * 17;
			int ly = y + (i / 12) * 17;
			g.setColor(m_indicators.contains(1 << i) ? Color.ORANGE : Color.LIGHT_GRAY);
			g.fillOval(x, ly, 12, 12);
			g.setColor(Color.DARK_GRAY);
			g.drawOval(x, ly, 12, 12);
		}
	}
}
