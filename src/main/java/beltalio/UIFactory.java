package beltalio;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Swing panels for a dental unit; the getters answer after createUI.
 */
public interface UIFactory
{
	public void createUI(UIConfiguration config, JFrame parentFrame);

	public void setConfiguration(UIConfiguration config);

	public JComponent getChairUI();

	public JComponent getInstrConsoleUI();

	public JComponent getInstrParamsUI();

	public JComponent getControlPanelUI();

	public JComponent getControlPanelExtensionUI();

	public void setControlPanelUserRights(int newRights);
}
