package beltalio.plangui;

import beltalio.UIConfiguration;

/**
 * Launch data of the control-panel program: ports, window position, the unit's firmware version
 * and the layout size, as key=value arguments.
 */
public class LaunchDataGui2 extends LaunchData
{
	private final String			m_firmwareVersion;
	private final UIConfiguration	m_config;

	public LaunchDataGui2(String firmwareVersion, UIConfiguration config)
	{
		m_firmwareVersion = firmwareVersion;
		m_config = config;
	}

	@Override
	public String[] getLaunchCmd(String exePath)
	{
		return new String[] { exePath, "listenport=" + m_listenPort, "ctrlport=" + m_ctrlPort, "x=" + m_x,
				"y=" + m_y, "fw=" + m_firmwareVersion, "small=" + m_config.isInSmallMode() };
	}
}
