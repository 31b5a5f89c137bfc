// Stand-in for Guava's com.google.common.io.Closeables, ahead of Guava 16 on the class path: Guava 16
// dropped closeQuietly(Closeable), which jclouds 1.5.10 calls; close(Closeable, boolean) and the
// logger are what Guava 16 itself uses of this class.
package com.google.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Closeables {
	static final Logger logger = Logger.getLogger(Closeables.class.getName());

	private Closeables() {
	}

	/** Closes the closeable, if not null; an IOException is logged if swallowIOException, else thrown. */
	public static void close(Closeable closeable, boolean swallowIOException) throws IOException {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			if (!swallowIOException)
				throw e;
			logger.log(Level.WARNING, "IOException thrown while closing Closeable.", e);
		}
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			close(closeable, true);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOException should not have been thrown.", e);
		}
	}
}
