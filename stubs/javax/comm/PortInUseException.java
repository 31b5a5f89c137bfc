/* Stand-in for the javax.comm serial API (not served), with only the members the proxy calls;
 * each call is handed on to gnu.io (Maven com.neuronrobotics:nrjavaserial). */
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException(String message)
	{
		super(message);
	}
}
