package garrerex.exceptions;

/**
 * Base class for the checked exceptions in the API
 *
 */
public class GARREREXException extends Exception {

	/**
	 * Simple Constractor
	 */
	public GARREREXException()
	{
		// Checked exception: extending Exception means every subclass must be declared or caught
		// by callers. This constructor leaves both the message and the cause null.
		super();
	}

	/**
	 * Constructor with a detailed message
	 * @param message is the message to be shown
	 */
	public GARREREXException(String message)
	{
		super(message);
	}

	/**
	 * Constructor with a Exception i.e. the exception is brought up by the caller of the API
	 * @param thr is the exception that caused the GARREREXException
	 */
	public GARREREXException(Throwable thr)
	{
		// Throwable(Throwable) sets the detail message to the cause's toString(), or to null when
		// the cause is null.
		super(thr);
	}

	/**
	 * Constructor with a Exception i.e. the exception is brought up by the caller of the API and gives a detailed description of the problem
	 * @param message is describing the cause for exception
	 * @param thr is the exception
	 */
	public GARREREXException(String message, Throwable thr)
	{
		super(message,thr);
	}

}
