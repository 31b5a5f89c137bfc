package beltalio.instruments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import beltalio.res.UIResource;

/**
 * The instrument console: a holder for each position (slot), the active one filled, the syringe,
 * and the last level reported for the active instrument.
 */
public class InstrumentTray extends JComponent
{
	private static final int[]	COMPACT_POSITIONS	= { 0, 1, 2, 3 };

	private int		m_active	= -1;
	private int		m_syringe;
	private String	m_level		= "";

	public InstrumentTray()
	{
	}

	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(Math.max(219, (getSlots().length + 1) * 36 + 26), 100);
	}

	/** The positions (slots) the console has. */
	protected int[] getSlots()
	{
		return COMPACT_POSITIONS;
	}

	/** The text under a holder, below the position (slot) shown in it. */
	protected String getSlotLabel(int slot)
	{
		return "";
	}

	/** The position (slot) of the active instrument, -1 for none. */
	public void setActiveInstrument(int pos)
	{
		m_active = pos;
		m_level = "";
		repaint();
	}

	public void setTime(int value)
	{
		showLevel("Time " + value + " s");
	}

	public void setRPMLevel(int value)
	{
		showLevel(value + " " + UIResource.L_RPM);
	}

	public void setMicroMotorPowerLevel(int value)
	{
		showLevel("Motor " + value + " %");
	}

	public void setPowerLevel(int value)
	{
		showLevel("Power " + value + " %");
	}

	public void setSyringe(int value)
	{
		m_syringe = value;
		repaint();
	}

	private void showLevel(String level)
	{
		m_level = level;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int[] slots = getSlots();
		int w = 30;
		int x = 8;
		for (int slot : slots)
		{
			drawHolder(g, x, w, slot == m_active, String.valueOf(slot), getSlotLabel(slot));
			x += w + 6;
		}
		drawHolder(g, x + 10, w, m_syringe != 0, "", "Syr");
		g.setColor(Color.BLACK);
		g.drawString(m_level, 8, 90);
	}

	private static void drawHolder(Graphics g, int x, int w, boolean on, String inside, String label)
	{
		g.setColor(on ? new Color(70, 130, 180) : Color.WHITE);
		g.fillRect(x, 8, w, 50);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(x, 8, w, 50);
		g.drawString(inside, x + 4, 24);
		g.drawString(label, x + 2, 72);
	}
}
