package beltalio.plangui;

import java.io.File;

/**
 * Finds the control-panel program: the file named by the system property
 * beltalio.plangui.executable.
 */
public class ResourceLocator
{
	public static final String	EXECUTABLE_PROPERTY	= "beltalio.plangui.executable";

	private ResourceLocator()
	{
	}

	/** @return the program, or null if the property is not set or names no file */
	public static File findExecutable(LaunchData data)
	{
		String path = System.getProperty(EXECUTABLE_PROPERTY);
		if (path == null)
		{
			return null;
		}
		File exe = new File(path).getAbsoluteFile();
		return exe.isFile() ? exe : null;
	}
}
