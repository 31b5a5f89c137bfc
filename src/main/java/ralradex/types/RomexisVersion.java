/*
 * Reads the numbers from static fields of lanvalin.Version on every call, so an instance holds no
 * state of its own.
 */
package ralradex.types;

import lanvalin.Version;

/**
 * The suite's version, from lanvalin.Version.
 */
public class RomexisVersion {

	public int getMajor() {
		return Version.m_Version_Major;
	}

	public int getMinor() {
		return Version.m_Version_Minor;
	}

	/** major.minor.bugfix, e.g. "4.3.1". */
	public String toString() {
		// The bugfix part is read straight from Version, as it has no getter.
		return getMajor() + "." + getMinor() + "." + Version.m_Version_Bugfix;
	}
}
