package beltalio.instruments;

import garrerex.InstrumentConsole;

/**
 * The instrument console of a Sovereign unit: its slots, each showing the slot id and, below, the
 * code of the instrument it holds.
 */
public class InstrumentTraySovereign extends InstrumentTray
{
	private final InstrumentConsole	m_console;

	public InstrumentTraySovereign(InstrumentConsole console)
	{
		m_console = console;
	}

	@Override
	protected int[] getSlots()
	{
		return m_console.getSlotIds();
	}

	@Override
	protected String getSlotLabel(int slot)
	{
		return String.valueOf(m_console.getInstrCodeForSlot(slot));
	}
}
