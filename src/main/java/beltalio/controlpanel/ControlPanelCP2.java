package beltalio.controlpanel;

/**
 * Control panel of keypad type 8.
 */
public class ControlPanelCP2 extends AbstractControlPanel
{
	public ControlPanelCP2()
	{
		super("Control panel CP2", true);
	}
}
