package beltalio.controlpanel;

/**
 * Extension shown with the keypad types 1, 3, 6, 7, 8 and 9: the indicators.
 */
public class ControlPanelExtensionI extends AbstractControlPanel
{
	public ControlPanelExtensionI()
	{
		super("Control panel extension", false);
	}
}
