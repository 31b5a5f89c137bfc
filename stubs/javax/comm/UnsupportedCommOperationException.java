/* Stand-in for the javax.comm serial API (not served), with only the members the proxy calls;
 * each call is handed on to gnu.io (Maven com.neuronrobotics:nrjavaserial). */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
