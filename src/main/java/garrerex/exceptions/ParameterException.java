package garrerex.exceptions;

/**
 * This exception is thrown at runtime due to somecorrupted parameter value
 *
 */
public class ParameterException extends GARREREXException {

	/**
	 * Simple Constractor
	 */
	public ParameterException()
	{
		// This is a checked exception through GARREREXException, so callers must declare or catch it
		// even though it signals a bad parameter value.
		super();
	}

	/**
	 * Constructor with a detailed message
	 * @param message is the message to be shown
	 */
	public ParameterException(String message)
	{
		super(message);
	}

	/**
	 * Constructor with a Exception i.e. the exception is brought up by the caller of the API
	 * @param thr is the exception that caused the ParameterException
	 */
	public ParameterException(Throwable thr)
	{
		// The message is taken from the cause's toString(), or is null when the cause is null, as
		// Throwable(Throwable) defines.
		super(thr);
	}

	/**
	 * Constructor with a Exception i.e. the exception is brought up by the caller of the API and gives a detailed description of the problem
	 * @param message is describing the cause for exception
	 * @param thr is the exception
	 */
	public ParameterException(String message, Throwable thr)
	{
		super(message,thr);
	}

}
