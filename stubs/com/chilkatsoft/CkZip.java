// Stand-in for Chilkat's CkZip (see CkLocked.java): locked, so it makes, fills, writes, opens and
// extracts no zip; the settings are taken and have no effect.
package com.chilkatsoft;

public class CkZip extends CkLocked {

	public String lastErrorText() {
		return m_LastErrorText;
	}

	public void put_Encryption(int method) { }
	public void put_EncryptKeyLength(int bits) { }
	public void put_EncryptPassword(String password) { }
	public void put_DecryptPassword(String password) { }

	public boolean NewZip(String zipPath) {
		locked("NewZip");
		return false;
	}

	public boolean OpenZip(String zipPath) {
		locked("OpenZip");
		return false;
	}

	public boolean AppendFiles(String pattern, boolean recurse) {
		locked("AppendFiles");
		return false;
	}

	public boolean WriteZipAndClose() {
		locked("WriteZipAndClose");
		return false;
	}

	/** The number of files extracted, -1 on failure. */
	public int Unzip(String dirPath) {
		locked("Unzip");
		return -1;
	}
}
