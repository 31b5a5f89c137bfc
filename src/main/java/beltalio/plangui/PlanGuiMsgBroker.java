package beltalio.plangui;

import java.net.Socket;

/**
 * Takes the connections that a launched control-panel program makes back to the launcher.
 */
public interface PlanGuiMsgBroker
{
	/**
	 * @return true if the broker took the socket (it owns it from then on), false if refused
	 */
	public boolean communicate(Socket socket);
}
