package garrerex.exceptions;

/**
 * This exception is thrown when, once being consider is the configuration, the system identifies a problem with the specific 
 * Pmu Unit.
 *
 */
public class WrongUnitTypeException extends GARREREXException {

	/**
	 * Simple Constractor
	 */
	public WrongUnitTypeException()
	{
		// This is a checked exception through GARREREXException. Catching GARREREXException also
		// catches this one, so a handler that needs this case must put it first.
		super();
	}

	/**
	 * Constructor with a detailed message
	 * @param message is the message to be shown
	 */
	public WrongUnitTypeException(String message)
	{
		super(message);
	}

	/**
	 * Constructor with a Exception i.e. the exception is brought up by the caller of the API
	 * @param thr is the exception that caused the WrongUnitTypeException
	 */
	public WrongUnitTypeException(Throwable thr)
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
	public WrongUnitTypeException(String message, Throwable thr)
	{
		super(message,thr);
	}

}
