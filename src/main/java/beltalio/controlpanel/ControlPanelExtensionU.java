package beltalio.controlpanel;

/**
 * Extension shown with keypad type 2: the indicators.
 */
public class ControlPanelExtensionU extends AbstractControlPanel
{
	public ControlPanelExtensionU()
	{
		super("Control panel extension U", false);
	}
}
