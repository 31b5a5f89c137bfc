/*
 * Holds the labels of the panels, read once from a resource bundle into public constants.
 */
package beltalio.res;

import java.util.ResourceBundle;

import lanvalin.GarrerexRes;

/**
 * Labels of the panels, read from the bundle beltalio/res/labels.properties.
 */
public class UIResource extends GarrerexRes
{
	/**
	 * Static fields are set in the order they are written, so BUNDLE has to stay above the
	 * constants that read from it.
	 */
	private static final ResourceBundle BUNDLE = getResBundle("beltalio.res.labels");

	/**
	 * Each label is static final, so it is read once when the class is initialized and keeps that
	 * value for the whole run.
	 */
	public static final String L_SETTINGS_TRANSFER_SUCCESS = getResString(BUNDLE, "L_SETTINGS_TRANSFER_SUCCESS");
	public static final String L_SETTINGS_TRANSFER_FAILED = getResString(BUNDLE, "L_SETTINGS_TRANSFER_FAILED");
	public static final String L_WATER = getResString(BUNDLE, "L_WATER");
	public static final String L_RPM = getResString(BUNDLE, "L_RPM");
	public static final String L_AIR = getResString(BUNDLE, "L_AIR");
	public static final String L_ON = getResString(BUNDLE, "L_ON");
	public static final String L_OFF = getResString(BUNDLE, "L_OFF");
	public static final String L_SPECIAL_DRIVE_MODE_NONE = getResString(BUNDLE, "L_SPECIAL_DRIVE_MODE_NONE");
	public static final String L_SPECIAL_DRIVE_MODE_AUTO_REVERSE = getResString(BUNDLE, "L_SPECIAL_DRIVE_MODE_AUTO_REVERSE");
	public static final String L_SPECIAL_DRIVE_MODE_AUTO_FORWARD = getResString(BUNDLE, "L_SPECIAL_DRIVE_MODE_AUTO_FORWARD");

	private UIResource()
	{
	}
}
