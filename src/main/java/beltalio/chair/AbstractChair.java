/*
 * Draws a side view of the patient chair from the values the setters store. Each setter keeps its
 * value and asks for a repaint, so paintComponent always draws from the latest fields. Seat,
 * backrest, headrest and legrest are drawn one after another, each starting from the end point of
 * the part before it. Subclasses change the drawing only through getBackrestExtension, which
 * lengthens the backrest, and getTextLines, which changes the text printed below the floor.
 */
package beltalio.chair;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * Side view of the patient chair drawn from what the setters were given: seat raised by its
 * height, backrest and legrest at their angles, the headrest beyond the backrest, the operating
 * light lit by its level, and the values themselves as text below.
 */
public abstract class AbstractChair extends JComponent
{
	protected int		m_seatHeight;
	protected double	m_backrestAngle;
	protected double	m_legrestAngle;
	protected int		m_opLightLevel;
	protected int[]		m_headrestJoint		= new int[3];
	protected int[]		m_headrestPosition	= new int[4];
	protected boolean	m_suction;
	protected int		m_flushStatus;

	protected AbstractChair()
	{
		setPreferredSize(new Dimension(219, 280));
	}

	public void setSeatHeight(int height)
	{
		m_seatHeight = height;
		repaint();
	}

	/** Degrees from upright. */
	public void setBackrestAngle(double angle)
	{
		m_backrestAngle = angle;
		repaint();
	}

	public void setOperationLightLevel(int level)
	{
		m_opLightLevel = level;
		repaint();
	}

	/** Headrest joint position: length, angle A and angle B (tenths of degrees). */
	public void setHeadrestJointPosition(int[] joint)
	{
		// The caller's array is kept as it is, not copied, so changes the caller makes to it later
		// show at the next paint; paintComponent reads element 0, so the array must have at least
		// one element.
		m_headrestJoint = joint;
		repaint();
	}

	public void setHeadrestPosition(int[] position)
	{
		m_headrestPosition = position;
		repaint();
	}

	/** Degrees below the horizontal. */
	public void setLegrestAngle(double angle)
	{
		m_legrestAngle = angle;
		repaint();
	}

	public void setSuction(boolean on)
	{
		m_suction = on;
		repaint();
	}

	public void setFlushStatus(int status)
	{
		m_flushStatus = status;
		repaint();
	}

	/** Extra length of the drawn backrest, in pixels. */
	protected int getBackrestExtension()
	{
		return 0;
	}

	/** The lines of text under the drawing. */
	protected List<String> getTextLines()
	{
		List<String> lines = new ArrayList<String>();
		lines.add("Seat " + m_seatHeight);
		lines.add("Backrest " + m_backrestAngle + "°  Legrest " + m_legrestAngle + "°");
		lines.add("Headrest joint " + Arrays.toString(m_headrestJoint));
		lines.add("Headrest " + Arrays.toString(m_headrestPosition));
		lines.add("Light " + m_opLightLevel + "  Suction " + (m_suction ? "on" : "off") + "  Flush " + m_flushStatus);
		return lines;
	}

	@Override
	protected void paintComponent(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int floor = 150;
		// The height is clamped to 0..900 and scaled by a tenth, so the seat sits 30 to 120 px
		// above the floor; a height of 450 gives 150 - 30 - 45 = 75.
		int seatY = floor - 30 - Math.max(0, Math.min(m_seatHeight, 900)) / 10;
		int seatLeft = 70;
		int seatRight = 130;

		g.setColor(Color.DARK_GRAY);
		g.drawLine(10, floor, 209, floor);
		g.fillRect(90, seatY, 20, floor - seatY);
		g.setStroke(new BasicStroke(6));
		g.setColor(new Color(70, 130, 180));
		g.drawLine(seatLeft, seatY, seatRight, seatY);

		double back = Math.toRadians(m_backrestAngle);
		int backLen = 60 + getBackrestExtension();
		// An angle of 0 draws the backrest straight up from the seat's left end, and 90 draws it
		// flat to the left; at 90 with length 60 the end point is (10, seatY).
		int backX = seatLeft - (int) Math.round(backLen * Math.sin(back));
		int backY = seatY - (int) Math.round(backLen * Math.cos(back));
		g.drawLine(seatLeft, seatY, backX, backY);

		// The headrest continues in the backrest's direction from its tip; joint length 0..200 is
		// clamped and adds up to 20 px to a base of 15 px.
		int headLen = 15 + Math.max(0, Math.min(m_headrestJoint[0], 200)) / 10;
		int headX = backX - (int) Math.round(headLen * Math.sin(back));
		int headY = backY - (int) Math.round(headLen * Math.cos(back));
		g.setColor(new Color(100, 160, 210));
		g.drawLine(backX, backY, headX, headY);

		double leg = Math.toRadians(m_legrestAngle);
		g.setColor(new Color(70, 130, 180));
		// The y axis points down, so a positive angle tips the 50 px legrest below the horizontal.
		g.drawLine(seatRight, seatY, seatRight + (int) Math.round(50 * Math.cos(leg)),
				seatY + (int) Math.round(50 * Math.sin(leg)));

		// The width goes back to 1 px so the 6 px stroke is not used for the light and suction
		// outlines.
		g.setStroke(new BasicStroke(1));
		g.setColor(m_opLightLevel > 0 ? Color.YELLOW : Color.WHITE);
		g.fillOval(150, 15, 30, 20);
		g.setColor(Color.DARK_GRAY);
		g.drawOval(150, 15, 30, 20);
		g.setColor(m_suction ? Color.GREEN : Color.WHITE);
		g.fillRect(185, floor - 40, 15, 15);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(185, floor - 40, 15, 15);

		g.setColor(Color.BLACK);
		// The text starts 18 px below the floor, one line every 15 px; seven lines (five of its
		// own plus two from SovereignChair) end at baseline 258, inside the preferred height of
		// 280.
		int y = floor + 18;
		for (String line : getTextLines())
		{
			g.drawString(line, 5, y);
			y += 15;
		}
	}
}
