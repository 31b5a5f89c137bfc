package garrerex.exceptions;

/**
 * This exception is thrown when the system recognises that a configuration action is about to do something wrong.
 *
 */
public class WrongSettingFormatException extends GARREREXException {

	/**
	 * Simple Constractor
	 */
	public WrongSettingFormatException()
	{
		// This is a checked exception through GARREREXException. The no-argument form carries
		// neither a message nor a cause, so a handler can only tell the case apart by its type.
		super();
	}

	/**
	 * Constructor with a detailed message
	 * @param message is the message to be shown
	 */
	public WrongSettingFormatException(String message)
	{
		super(message);
	}

	/**
	 * Constructor with a Exception i.e. the exception is brought up by the caller of the API
	 * @param thr is the exception that caused the WrongSettingFormatException
	 */
	public WrongSettingFormatException(Throwable thr)
	{
		// The detail message becomes the cause's toString(), or null for a null cause, as
		// Throwable(Throwable) defines.
		super(thr);
	}

	/**
	 * Constructor with a Exception i.e. the exception is brought up by the caller of the API and gives a detailed description of the problem
	 * @param message is describing the cause for exception
	 * @param thr is the exception
	 */
	public WrongSettingFormatException(String message, Throwable thr)
	{
		super(message,thr);
	}

}
