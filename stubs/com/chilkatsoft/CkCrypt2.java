// Stand-in for Chilkat's CkCrypt2 (see CkLocked.java): locked, so it encrypts and decrypts
// nothing; the settings are taken and have no effect.
package com.chilkatsoft;

public class CkCrypt2 extends CkLocked {

	public void put_Charset(String charset) { }
	public void put_CryptAlgorithm(String algorithm) { }
	public void put_CipherMode(String mode) { }
	public void put_KeyLength(int bits) { }
	public void put_PaddingScheme(int scheme) { }
	public void put_EncodingMode(String mode) { }
	public void put_FirstChunk(boolean first) { }
	public void put_LastChunk(boolean last) { }
	public void SetEncodedIV(String iv, String encoding) { locked("SetEncodedIV"); }
	public void SetEncodedKey(String key, String encoding) { locked("SetEncodedKey"); }

	public String genEncodedSecretKey(String password, String encoding) {
		locked("genEncodedSecretKey");
		return null;
	}

	public String encryptStringENC(String str) {
		locked("encryptStringENC");
		return null;
	}

	public String decryptStringENC(String str) {
		locked("decryptStringENC");
		return null;
	}

	/** Leaves outData as it is. */
	public boolean EncryptBytes(CkByteData inData, CkByteData outData) {
		locked("EncryptBytes");
		return false;
	}

	public boolean DecryptBytes(CkByteData inData, CkByteData outData) {
		locked("DecryptBytes");
		return false;
	}
}
