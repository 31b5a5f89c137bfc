package beltalio.controlpanel;

import java.awt.Dimension;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import garrerex.DentalUnit;

import beltalio.UIConfiguration;
import beltalio.plangui.GuiLauncher;
import beltalio.plangui.LaunchData;
import beltalio.plangui.PlanGuiMsgBroker;
import beltalio.plangui.ResourceLocator;

/**
 * Holds the place of the control panel that runs as an external program, which GuiLauncher starts
 * next to the host frame and hands to the broker when it connects back.
 */
public class GuiPlaceholderPanel extends JPanel
{
	private final JFrame			m_frame;
	private final PlanGuiMsgBroker	m_broker;
	private final DentalUnit		m_unit;
	private final UIConfiguration	m_config;
	private final LaunchData		m_launchData;
	private final JLabel			m_status	= new JLabel();

	public GuiPlaceholderPanel(JFrame frame, PlanGuiMsgBroker broker, DentalUnit unit, UIConfiguration config,
			LaunchData launchData)
	{
		m_frame = frame;
		m_broker = broker;
		m_unit = unit;
		m_config = config;
		m_launchData = launchData;
		setPreferredSize(new Dimension(219, 110));
		add(m_status);
	}

	/** Starts the program unless it runs already; the panel tells whether it runs. */
	public void launchGui()
	{
		File exe = ResourceLocator.findExecutable(m_launchData);
		GuiLauncher launcher = GuiLauncher.getInstance(m_frame);
		launcher.launch(exe == null ? null : exe.getParentFile(), m_broker, m_unit, this, m_config, m_launchData);
		m_status.setText(launcher.isAppOpen() ? "Control panel: own window" : "Control panel not started");
	}
}
