/*
 * Paints a bar at a fixed 160 by 16 px: the label takes the left 40 px, the value text the right
 * 60 px, and the bar uses the width in between, filled in proportion to the model's value.
 */
package beltalio.instruments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;

/**
 * A horizontal bar showing the value of its model within the model's range, with a label on the
 * left and the value and units on the right.
 */
public class ValueBar extends JComponent
{
	private static final int	LABEL_WIDTH	= 40;
	private static final int	VALUE_WIDTH	= 60;

	private final BoundedRangeModel	m_model;
	private final String			m_label;
	private final String			m_units;

	public ValueBar(BoundedRangeModel model, String label, String units)
	{
		m_model = model;
		m_label = label;
		m_units = units;
		Dimension size = new Dimension(160, 16);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		setAlignmentX(LEFT_ALIGNMENT);
	}

	public void setValue(int value)
	{
		m_model.setValue(value);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		FontMetrics fm = g.getFontMetrics();
		int h = getHeight();
		// Puts the text baseline so the glyphs sit centered in the component's height.
		int textY = (h + fm.getAscent() - fm.getDescent()) / 2;
		int barW = getWidth() - LABEL_WIDTH - VALUE_WIDTH;
		int range = m_model.getMaximum() - m_model.getMinimum();
		// With minimum 0, maximum 100, value 25 and a width of 160, barW is 60 and fill is 15; if
		// the range is 0, nothing is filled, which avoids dividing by zero.
		int fill = range > 0 ? barW * (m_model.getValue() - m_model.getMinimum()) / range : 0;

		g.setColor(Color.BLACK);
		g.drawString(m_label, 0, textY);
		g.setColor(Color.WHITE);
		g.fillRect(LABEL_WIDTH, 3, barW, h - 6);
		g.setColor(new Color(70, 130, 180));
		g.fillRect(LABEL_WIDTH, 3, fill, h - 6);
		g.setColor(Color.GRAY);
		g.drawRect(LABEL_WIDTH, 3, barW, h - 6);
		g.setColor(Color.BLACK);
		g.drawString(m_model.getValue() + " " + m_units, LABEL_WIDTH + barW + 4, textY);
	}
}
