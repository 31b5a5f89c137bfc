package ralradex.tools;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkCrypt2;
import com.chilkatsoft.CkZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CloudEncryptAndZip {

	private CkZip m_zip;

	private static final String LICENCE_CODE_ZIP = "ZIP_UNLOCK_CODE_PLACEHOLDER";
	private static final String LICENCE_CODE_CRYPT = "CRYPT_UNLOCK_CODE_PLACEHOLDER";

	public CloudEncryptAndZip() {
		// Load native (platform specific) library.
		loadChilkatNativeLibrary();
	}
	
	/**
	 * Loads Chilkat library from a platform specific path.
	 * 
	 * @return true if load successful, false if fails
	 */
	private static boolean loadChilkatNativeLibrary() {
		boolean success = false;
	
		try {
			String CHILKAT_LIBRARY_RELATIVE_PATH_WIN_32 = "./chilkat.dll"; 
			String CHILKAT_LIBRARY_RELATIVE_PATH_WIN_64 = "./lib64/chilkat_64.dll"; 
			String CHILKAT_LIBRARY_ABSOLUTE_PATH_MAC = "/Library/Java/Extensions/libchilkat.jnilib";
			File chilkatNativeLib = new File("");
			
			if(RxTools.isWindowsOS()) {
				if(RxTools.is64bitProcess())
					// Use 64-bit library.
					chilkatNativeLib = new File(CHILKAT_LIBRARY_RELATIVE_PATH_WIN_64);
				else
					// Use 32-bit library.
					chilkatNativeLib = new File(CHILKAT_LIBRARY_RELATIVE_PATH_WIN_32);
			} else if(RxTools.isMacOS()) {
				chilkatNativeLib = new File(CHILKAT_LIBRARY_ABSOLUTE_PATH_MAC);
			}
			
			if(chilkatNativeLib != null && chilkatNativeLib.isFile()) {
				Runtime.getRuntime().load(chilkatNativeLib.getAbsolutePath());
				success = true;
			} else {
				System.out.println("ERROR occurred while loading native library for Cloud zip handling and encryption.");
			}
			
		} catch (UnsatisfiedLinkError e) {
			System.err.println("ERROR: Native code library failed to load.\n" + e);
		}
		
		return success;
	}

	/* 
	 * Wrapper method for encryptStringStatic.
	 * 
	 * @param readableString to be encrypted
	 * @param casePwd to encrypt with
	 * @return encrypted string
	 */
	public String encryptString(String readableString, String casePwd) {
		
		return encryptStringStatic(readableString, casePwd);
	}
	
	/*
	 * Wrapper method for decryptStringStatic.
	 * 
	 * @param encryptedString to be decrypted
	 * @param casePwd to decrypt with, must be same as the one used for encryption
	 * @return decrypted string, null if decryption failed
	 */
	public static String decryptString(String encryptedString, String casePwd) {
		
		return decryptStringStatic(encryptedString, casePwd);
	}
	
	private static String encryptStringStatic(String readableString, String casePwd) {
		CkCrypt2 crypt = initCrypt(casePwd);
		
		// Encrypt the string.
		return crypt.encryptStringENC(readableString);
	}
	
	private static String decryptStringStatic(String encryptedString, String casePwd) {
		CkCrypt2 crypt = initCrypt(casePwd);

		// Decrypt the string.
		String decStr = crypt.decryptStringENC(encryptedString);
		
		if(decStr != null && decStr.isEmpty() && encryptedString != null && !encryptedString.isEmpty()) {
			// Decryption failed.
			decStr = null;
		}
		
		return decStr;
	}
	
	/**
	 * Encrypt stream with AES-256. Both streams are closed by this method.
	 * Note! Streams must be decrypted with AES-256, by calling decryptFile method.
	 * @param inStream Input Stream which will be encrypted.
	 * @param outStream Output Stream of encrypted data.
	 * @param casePwd used for AES-256 encryption and decryption.
	 */
	public boolean encryptFile(InputStream inStream, OutputStream outStream, String casePwd) {
		return encryptFileStatic(inStream, outStream, casePwd);		
	}

	/**
	 * Decrypt stream with AES-256. Both streams are closed by this method.
	 * Note! Streams must be encrypted with AES-256 by calling encryptFile method.
	 * @param inStream Input Stream which will be decrypted.
	 * @param outStream Output Stream of decrypted data.
	 * @param casePwd used for AES-256 encryption and decryption. Must be same as in encrypted file.
	 */
	public boolean decryptFile(InputStream inStream, OutputStream outStream, String casePwd) {
		return decryptFileStatic(inStream, outStream, casePwd);
	}


	private static boolean encryptFileStatic(InputStream inStream, OutputStream outStream, String casePwd) {
		boolean success = false;

		CkCrypt2 crypt = initCrypt(casePwd);
		byte[] buf = new byte[1024];

		crypt.put_FirstChunk(true);
		crypt.put_LastChunk(false);
		byte[] encryptedChunk = new byte[1024]; // Encrypted chunk.

		//Initialize readBytes before use
		int n = 0;
		CkByteData byteData = new CkByteData();
		CkByteData byteDataEnc = new CkByteData();
		
		try {
			while ((n = inStream.read(buf)) > -1) { 
				if(n<buf.length) {
					// Not 1024 bytes read, create smaller chunk and encrypt that instead
					byte[] tmp = new byte[n];
					for(int i = 0; i<n; i++) {
						tmp[i] = buf[i];
					}

					byteData = new CkByteData(); // Initialize
					byteData.appendByteArray(tmp);

					// Encrypt
					crypt.EncryptBytes(byteData, byteDataEnc);
					encryptedChunk = byteDataEnc.toByteArray();

				} else {
					// Read 1024 bytes
					byteData = new CkByteData(); // Initialize
					byteData.appendByteArray(buf);

					// Encrypt
					crypt.EncryptBytes(byteData, byteDataEnc);
					encryptedChunk = byteDataEnc.toByteArray();
				}

				// Write encrypted data to output stream
				outStream.write(encryptedChunk, 0, encryptedChunk.length);
				// Not first anymore
				crypt.put_FirstChunk(false);
			}
			success = true;
			
		} catch (IOException ioe) {
			System.out.println("Exception occurred while encrypting."); 
		} finally {
			try {
				// First close input
				inStream.close();

				// Last chunk
		        crypt.put_LastChunk(true);
		        byte[] empty = new byte[0];
		    	byteData = new CkByteData(); // Initialize
				byteData.appendByteArray(empty);
		    	crypt.EncryptBytes(byteData, byteDataEnc);
		    	encryptedChunk = byteDataEnc.toByteArray();
		    	if(encryptedChunk.length > 0) {
					outStream.write(encryptedChunk, 0, encryptedChunk.length);
				}

				// Finally output
				outStream.close();
						
			} catch (IOException ioe) {
				System.out.println("Exception occurred while closing streams."); 
				success = false;
			}
		}
		
		return success;
	}

	public static boolean decryptFileStatic(InputStream inStream, OutputStream outStream, String casePwd) {
		boolean success = false;

		CkCrypt2 crypt = initCrypt(casePwd);
		byte[] readBuf = new byte[1024];
		byte[] handlingBuf = new byte[1024];

		crypt.put_FirstChunk(true);
		crypt.put_LastChunk(false);
		byte[] decryptedChunk = new byte[1024]; // Decrypted chunk.

		//Initialize	
		int n = 0;
		int lastN = 0;
		CkByteData byteData = new CkByteData();
		CkByteData byteDataDec = new CkByteData();

		try{
			while((n = inStream.read(readBuf)) > -1) {

		        if(lastN > 0) {
		        	byte[] temp = new byte[lastN];
		        	if(lastN < handlingBuf.length) {
			        		// Only part of buf is filled with data, need non-zero bytes
		        		for (int i = 0; i<lastN; i++) {
		        			temp[i] = handlingBuf[i];
		        		}
		        	} else {
		        		// Handling buffer was completely filled in last read -> No need to adjust size.
		        		temp = handlingBuf;
		        	}
		        	// Something read previously to handlingBuffer
		        	byteData = new CkByteData(); // Initialize
					byteData.appendByteArray(temp);
		        	// Decrypt
			        crypt.DecryptBytes(byteData, byteDataDec);
			        
			        decryptedChunk = byteDataDec.toByteArray();
		        	// Write to file
		        	outStream.write(decryptedChunk, 0, decryptedChunk.length);

		        	// No more first chunks
		        	crypt.put_FirstChunk(false);
		        }
		        
		        // Keep the read data for the next round, so the last chunk can be recognized
		        handlingBuf = readBuf.clone();
		        lastN = n;
			}
			if(lastN > 0) {
				n = lastN;
				byte[] lastBlock = new byte[n];	
				for (int i = 0; i<n; i++) {
					lastBlock[i] = handlingBuf[i];
				}
		        // Decrypt
				 crypt.put_LastChunk(true);
				 byteData = new CkByteData(); // Initialize
				 byteData.appendByteArray(lastBlock);
				 						 
				 crypt.DecryptBytes(byteData, byteDataDec);
				 decryptedChunk = byteDataDec.toByteArray();	
				 outStream.write(decryptedChunk, 0, decryptedChunk.length);
			}
			success = true;
				
		} catch (IOException ioe) {
			System.out.println("Exception occurred while encrypting."); 
		} finally {
			try {
				// First close input
				inStream.close();
				// Finally output
				outStream.close();
						
			} catch (IOException ioe) {
				System.out.println("Exception occurred while closing streams."); 
				success = false;
			}
		}
		
		return success;
	}

	private static CkCrypt2 initCrypt(String casePwd) {

		CkCrypt2 crypt = new CkCrypt2();

		boolean success =
			crypt.UnlockComponent(LICENCE_CODE_CRYPT);
		if (success != true) {
			System.out.println("Crypt component unlock failed");
			return null;
		}

		crypt.put_Charset("utf-8");
		crypt.put_CryptAlgorithm("aes");
		crypt.put_CipherMode("cbc");
		crypt.put_KeyLength(256);
		crypt.put_PaddingScheme(1);
		crypt.put_EncodingMode("hex");

		String ivHex = "08090A0B0C0D0E0F0001020304050607";
		crypt.SetEncodedIV(ivHex,"hex");

		String keyHex = crypt.genEncodedSecretKey(casePwd,"hex");
		if(keyHex.length() != 64) {
			System.out.println("keyHex length not 64! Instead: " + keyHex.length());
		}

		crypt.SetEncodedKey(keyHex,"hex");

		return crypt;

	}

	/**
	 * Wrapper method for initZipPacketStatic.
	 * @param destinationFolder to where zip file will be inserted (or path to file name if zip wanted as single file)
	 * @param casePwd which will be used to encrypt the zip
	 * @return true if initialization successful, false if unsuccessful / error occurred
	 */
	public boolean initZipPacket(String destinationFolder, String casePwd) {
		m_zip = initZipPacketStatic(destinationFolder, casePwd);
		if(m_zip == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Wrapper method for addFileToZipStatic.
	 * @param filePath of the file to be added to zip
	 * @return true if adding successful, false if unsuccessful / error occurred
	 */
	public boolean addFileToZip(String filePath) {
		return addFileToZipStatic(m_zip, filePath);
	}

	/**
	 * Wrapper method for addFolderToZipStatic.
	 * @param sourceFolder of which the contents are added to zip recursively
	 * @return true if adding successful, false if unsuccessful / error occurred
	 */
	public boolean addFolderToZip(String sourceFolder) {
		return addFolderToZipStatic(m_zip, sourceFolder);
	}

	/**
	 * Wrapper method for finalizeZipPacketStatic.
	 * @return true if zipping finalization successful, false if unsuccessful / error occurred
	 */
	public boolean finalizeZipPacket() {
		return finalizeZipPacketStatic(m_zip);
	}

	/**
	 * Creates an encrypted zip of a whole folder in one call.
	 * @param sourceFolder folder whose contents are zipped
	 * @param destinationFile path of the zip file to create
	 * @param casePwd which will be used to encrypt the zip
	 * @return true if successful, false if not
	 */
	public boolean zipFolderAtOnce(String sourceFolder, String destinationFile, String casePwd) {
		boolean success = false;
		
		m_zip = initZipPacketStatic(destinationFile, casePwd);
		if(m_zip == null) {
			return success;
		}
		success = addFolderToZipStatic(m_zip, sourceFolder);
		if(success) {
			success = finalizeZipPacketStatic(m_zip);
		}
		return success;
	}
	
	/**
	 * Extracts an encrypted zip into the given folder.
	 * @param zipFile path of the zip file
	 * @param destinationFolder folder to extract into
	 * @param casePwd used to decrypt the zip
	 * @return true if successful, false if not
	 */
	public boolean extractZip(String zipFile, String destinationFolder, String casePwd) {
		return extractZipStatic(zipFile, destinationFolder, casePwd);
	}
	
	
	private static CkZip initZipPacketStatic(String destinationFile, String casePwd) {
		CkZip zip = new CkZip();

		boolean success = zip.UnlockComponent(LICENCE_CODE_ZIP);
		if (success != true) {
			System.out.println(zip.lastErrorText());
			return null;
		}

		success = zip.NewZip(destinationFile);
		if (success != true) {
			System.out.println(zip.lastErrorText());
			return null;
		}

		// Set encryption properties.
		zip.put_Encryption(4); // Use 4 for AES
		zip.put_EncryptKeyLength(256);
		zip.put_EncryptPassword(casePwd); // AES password
		
		return zip;
		
	}
	
	private static boolean addFileToZipStatic(CkZip zip, String filePath) {
		boolean success = false;
		boolean recurse = false;

		success = zip.AppendFiles(filePath, recurse);
		if (success != true) {
			System.out.println(zip.lastErrorText());
			return success;
		}
		return success;	
	}

	private static boolean addFolderToZipStatic(CkZip zip, String sourceFolder) {
		boolean success = false;
		boolean recurse = true;
		
		String recursablePath = sourceFolder + FileTools.getFileSeparator() + "*"; 
		success = zip.AppendFiles(recursablePath, recurse);
		if (success != true) {
			System.out.println(zip.lastErrorText());
			return success;
		}
		return success;
	}

	private static boolean finalizeZipPacketStatic(CkZip zip) {		
		boolean success = false;
		
		// Writes the ZIP to the filesystem and closes the ZIP.
		success = zip.WriteZipAndClose();
		if (success != true) {
			System.out.println(zip.lastErrorText());
		}
		System.out.println("CloudEncryptAndZip: Encrypted Zip Created.");
		return success;
	}
	
	private static boolean extractZipStatic(String zipFile, String destinationFolder, String casePwd) {
		CkZip zip = new CkZip();
		boolean success = zip.UnlockComponent(LICENCE_CODE_ZIP);
		if (success != true) {
			System.out.println(zip.lastErrorText());
			return false;
		}

		success = zip.OpenZip(zipFile);
		if (success != true) {
			System.out.println(zip.lastErrorText());
			return false;
		}

		zip.put_DecryptPassword(casePwd); // AES password

		// To unzip to a particular directory:
		int unzipCount = zip.Unzip(destinationFolder);
		if (unzipCount < 0) {
			System.out.println(zip.lastErrorText());
			success = false;
		} else {
			System.out.println("CloudEncryptAndZip: Zip extraction successful.");
			success = true;
		}
		return success;		
	}
	
	public static void main(String[] args) {

		// String encryption test
		StringEncryptionTest();		

		// File encryption test
		FileEncryptionTest();

	}

	public static void StringEncryptionTest() {

		loadChilkatNativeLibrary();
		
		String readableString = "Salattava teksti";
		String casePwd = "SalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasanaSalasana";

		casePwd = casePwd.substring(0, 63);
		System.out.println("caseBwd length " + casePwd.length());
		
		String encryptedString = encryptStringStatic(readableString, casePwd);
		System.out.println("encryptedString: " + encryptedString);

		String decryptedString = decryptString(encryptedString, casePwd);
		System.out.println("decryptedString: " + decryptedString);
	}

	private static void FileEncryptionTest() {
		loadChilkatNativeLibrary();

		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = new FileInputStream(new File("/projects/images/web.xml"));
			outStream = new FileOutputStream(new File("/projects/images/web_salattu.xml"));
			encryptFileStatic(inStream, outStream, "Supersalainen");

			// Check file size
			File encrypted = new File("/projects/images/web_salattu.xml");
			System.out.println("Encrypted file size: " + encrypted.length());

			// And decryption test immediately
			inStream = new FileInputStream(new File("/projects/images/web_salattu.xml"));
			outStream = new FileOutputStream(new File("/projects/images/web_purettu.xml"));
			decryptFileStatic(inStream, outStream, "Supersalainen");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		System.out.println("All done..");
	}


}
