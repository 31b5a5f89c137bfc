package garrerex;

/**
 * An instrument console of a unit: its slots and the instrument code held in each.
 */
public interface InstrumentConsole
{
	public int getSlotCount();

	public int[] getSlotIds();

	public int getInstrCodeForSlot(int slotId);
}
