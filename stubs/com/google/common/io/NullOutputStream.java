// Stand-in for Guava's com.google.common.io.NullOutputStream (gone from Guava 16, called by
// jclouds 1.5.10): an output stream that discards what is written to it.
package com.google.common.io;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {

	public void write(int b) {
	}

	public void write(byte[] b, int off, int len) {
	}
}
