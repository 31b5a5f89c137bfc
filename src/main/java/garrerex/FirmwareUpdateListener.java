package garrerex;

/**
 * Follows a firmware update: at of max done, the phase as a message, busy while the update goes
 * on, ok false once it has failed.
 */
public interface FirmwareUpdateListener
{
	public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok);

	public int getProgressValue();
}
