/*
 * Reads a remote file in sequence through a read handle opened when the stream is built. remaining
 * starts at the file's size and counts down with each read, and the handle is closed once it
 * reaches zero or when close() is called.
 */
package jpl2.link;

import java.io.IOException;
import java.io.InputStream;

import jpl2.link.channels.RFSVChannel;

public class PsionFileInputStream extends InputStream {
	private final byte[] buffer = new byte[4096];
	private int length = 0;
	private int count = 0;
	private int remaining = 0;
	private int handle;
	private RFSVChannel rfsv = null;
	private PsionFile file = null;
	private boolean closed = false;

	public PsionFileInputStream(PsionFile file) throws IOException {
		handle = file.getHandle(false);
		rfsv = file.getRFSVChannel();
		this.file = file;
		remaining = file.getSize();
	}

	public int available() throws IOException {
		return remaining;
	}

	public void close() throws IOException {
		if (!closed) {
			rfsv.closeHandle(handle);
		}
		closed = true;
	}

	private void readNextChunk() throws IOException {
		int n = Math.min(remaining, 2040);

		rfsv.readFile(handle, buffer, 0, n);

		remaining -= n;
		count = 0;
		length = n;

		if (remaining == 0) {
			close();
		}
	}

	public int read() throws IOException {
		if (available() == 0) {
			return -1;
		}
		// The single-byte read uses the internal buffer as scratch space for one byte.
		read(buffer, 0, 1);
		return 0xff & buffer[0];
	}

	public int read(byte[] b, int offset, int length) throws IOException {
		// With 5000 bytes left and 4096 asked for, one call reads 2040.
		int len = Math.min(Math.min(available(), 2040), length);

		// Once nothing remains a non-empty request returns -1, while a zero-length request returns
		// 0.
		if (len == 0 && length != 0) {
			return -1;
		}

		rfsv.readFile(handle, b, offset, len);
		remaining -= len;

		if (remaining == 0) {
			close();
		}

		return len;
	}
}
