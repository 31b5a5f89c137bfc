// Stand-in for Java Advanced Imaging's com.sun.media.jai.codec.SeekableStream (see
// javax/media/jai/JAI.java): an input stream that javax.imageio reads through.
package com.sun.media.jai.codec;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

public class SeekableStream extends FilterInputStream {

	private SeekableStream(InputStream is) {
		super(is);
	}

	/** With canSeekBackwards the stream is buffered so that it can be reset to a mark. */
	public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) {
		return new SeekableStream(canSeekBackwards && !is.markSupported() ? new BufferedInputStream(is) : is);
	}
}
