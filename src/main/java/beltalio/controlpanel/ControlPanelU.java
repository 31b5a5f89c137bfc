package beltalio.controlpanel;

/**
 * Control panel of keypad type 2.
 */
public class ControlPanelU extends AbstractControlPanel
{
	public ControlPanelU()
	{
		super("Control panel U", true);
	}
}
