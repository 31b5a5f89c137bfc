package beltalio.controlpanel;

/**
 * Control panel of the keypad types 1, 6 and 7, named with its keypad type.
 */
public class ControlPanelIP extends AbstractControlPanel
{
	public ControlPanelIP(int keypadType)
	{
		super("Control panel IP, keypad type " + keypadType, true);
	}
}
