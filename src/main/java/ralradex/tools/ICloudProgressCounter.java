package ralradex.tools;

/**
 * Told the progress of a cloud transfer, in bytes so far.
 */
public interface ICloudProgressCounter {

	void downloaded(int bytes);

	void transferred(int bytes);
}
