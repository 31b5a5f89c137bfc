// Stand-in for Chilkat's CkByteData (see CkLocked.java): a growing byte buffer.
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;

public class CkByteData {
	private final ByteArrayOutputStream m_Data = new ByteArrayOutputStream();

	public void appendByteArray(byte[] data) {
		m_Data.write(data, 0, data.length);
	}

	public byte[] toByteArray() {
		return m_Data.toByteArray();
	}
}
