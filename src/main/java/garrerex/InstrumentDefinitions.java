package garrerex;

import java.util.MissingResourceException;

import lanvalin.GarrerexRes;

/**
 * Names of the instruments by their instrument code, from the resource bundle garrerex.res.units.
 */
public class InstrumentDefinitions extends GarrerexRes
{
	public static String getName(int code)
	{
		try {
			return getResString(getResBundle("garrerex.res.units"), "instrument." + code);
		}
		catch (MissingResourceException ex) {
			return "Instrument " + code;
		}
	}
}
