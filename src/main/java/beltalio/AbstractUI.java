package beltalio;

import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;

import garrerex.DentalUnit;

import beltalio.instruments.Instrument;

/**
 * What the panels of both units share: the unit, the configuration, the host frame, the user
 * rights and the instrument views by position (slot).
 */
public abstract class AbstractUI implements UIFactory
{
	protected DentalUnit				m_GarrerexUnit;
	protected UIConfiguration			m_UIConfig;
	protected JFrame					m_parentFrame;
	protected int						m_userRights;
	protected Map<Integer, Instrument>	m_instruments;

	/** Number of instrument positions; a Compact unit has four. */
	protected int						m_InstrCount	= 4;

	public AbstractUI()
	{
	}

	/**
	 * Adds the view of the instrument at this position (slot) to the panel and to m_instruments;
	 * its instrument code is not known until parameterChanged.
	 */
	protected void addInstrument(JPanel panel, int slot, boolean filler)
	{
		Instrument instr = createInstrument(m_GarrerexUnit, -1, slot);
		m_instruments.put(slot, instr);
		panel.add(instr);
		if (filler)
		{
			panel.add(UITools.createFillerY());
		}
	}

	protected Instrument createInstrument(DentalUnit unit, int code, int slot)
	{
		return new Instrument(unit, code, slot);
	}

	protected abstract JPanel createInstruments();

	protected abstract void updateInstrumentParams();

	public void setControlPanelUserRights(int newRights)
	{
		m_userRights = newRights;
	}
}
