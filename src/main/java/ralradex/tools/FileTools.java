package ralradex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import lanvalin.GarrerexTools;

/**
 * File helpers: separator, temp directory, MD5 checksum, writing and reading whole files.
 */
public class FileTools {

	private FileTools() {
	}

	public static String getFileSeparator() {
		return File.separator;
	}

	/** The temp directory, ending with a separator so that a file name can be appended. */
	public static String getTempDir() {
		String dir = System.getProperty("java.io.tmpdir");
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** MD5 of the file's content as 32 lowercase hex digits. */
	public static String getMD5Checksum(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest(readAsBytes(file)))
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}

	/** Writes the bytes to the file, appended to it if bAppend is true, else replacing it. */
	public static void writeByteArr(String fileName, byte[] arr, boolean bAppend) throws IOException {
		FileOutputStream fos = new FileOutputStream(fileName, bAppend);
		try {
			fos.write(arr);
		} finally {
			fos.close();
		}
	}

	public static byte[] readAsBytes(String fileName) throws IOException {
		return GarrerexTools.readAsBytes(fileName);
	}

	public static byte[] readAsBytes(File file) throws IOException {
		return GarrerexTools.readAsBytes(file);
	}
}
