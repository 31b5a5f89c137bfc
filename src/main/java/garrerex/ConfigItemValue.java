package garrerex;

import java.util.MissingResourceException;

import lanvalin.GarrerexRes;

/**
 * Texts of configuration values, from the resource bundle garrerex.res.units.
 */
public class ConfigItemValue extends GarrerexRes
{
	/** The control panel (keypad) type, configuration item 3, as text. */
	public static String getControlPanelTypeAsString(int type)
	{
		try {
			return getResString(getResBundle("garrerex.res.units"), "keypad." + type);
		}
		catch (MissingResourceException ex) {
			return "Control panel type " + type;
		}
	}
}
