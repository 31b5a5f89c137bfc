package beltalio.plangui;

import java.nio.ByteBuffer;

/**
 * What a launched control-panel program is told: the launcher's listen port it connects to, the
 * control port it listens on for window commands, and where its window goes.
 */
public abstract class LaunchData
{
	protected int	m_listenPort;
	protected int	m_ctrlPort;
	protected short	m_x;
	protected short	m_y;

	public void initialize(int listenPort, int ctrlPort, short[] xy)
	{
		m_listenPort = listenPort;
		m_ctrlPort = ctrlPort;
		m_x = xy[0];
		m_y = xy[1];
	}

	/** The command line that starts the program at exePath. */
	public abstract String[] getLaunchCmd(String exePath);

	/** A window command on the control port: command, x and y, each a big-endian 16-bit value. */
	public static byte[] getControlCmd(short cmd, short x, short y)
	{
		return ByteBuffer.allocate(6).putShort(cmd).putShort(x).putShort(y).array();
	}
}
