package garrerex;

import java.util.MissingResourceException;

import lanvalin.GarrerexRes;

/**
 * Diagnostic, help, service mode and flush status texts of Compact units (unit types 1 and 2),
 * from the resource bundle garrerex.res.units. A code with no text answers null.
 */
public class PlanmecaCompactUnitDiagnosticCodes extends GarrerexRes
{
	public static String getDiagnosticText(int code, boolean html)
	{
		return text("diagnostic." + code, html);
	}

	public static String getFlushStatusText(int code)
	{
		return text("flush." + code, false);
	}

	public static String getHelpText(int code, boolean html)
	{
		return text("help." + code, html);
	}

	public static String getServiceModeText(int code, boolean html)
	{
		return text("servicemode." + code, html);
	}

	private static String text(String key, boolean html)
	{
		String t;
		try {
			t = getResString(getResBundle("garrerex.res.units"), key);
		}
		catch (MissingResourceException ex) {
			return null;
		}
		if (html) {
			t = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
		}
		return t;
	}
}
