package beltalio.instruments;

import garrerex.DentalUnit;

/**
 * The view of the instrument in one slot of a Sovereign unit's console.
 */
public class InstrumentSovereign extends Instrument
{
	public InstrumentSovereign(DentalUnit unit, int code, int slot)
	{
		super(unit, code, slot);
	}
}
