package beltalio.controlpanel;

/**
 * Control panel of keypad type 3.
 */
public class ControlPanelI extends AbstractControlPanel
{
	public ControlPanelI()
	{
		super("Control panel I", true);
	}
}
