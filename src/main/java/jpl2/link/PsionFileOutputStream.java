package jpl2.link;

import java.io.IOException;
import java.io.OutputStream;

import jpl2.link.channels.RFSVChannel;

/**
 * Output stream onto a PsionFile through its RFSV channel, using one handle opened at
 * construction; write, flush and close each refresh the file's details afterwards.
 */
public class PsionFileOutputStream extends OutputStream {
	/**
	 * Scratch array for write(int), reused so a single-byte write allocates nothing.
	 */
	private final byte[] buffer = new byte[1];

	private int handle;

	private RFSVChannel rfsv = null;
	private PsionFile file = null;

	/**
	 * Allocate a PsionFileOutputStream that writes to a PsionFile object through its RFSV channel.
	 *
	 * @param file The PsionFile object to write to.
	 * @throws IOException
	 */
	public PsionFileOutputStream(PsionFile file) throws IOException{
		this.handle = file.getHandle(true);
		this.rfsv = file.getRFSVChannel();
		this.file = file;
	}

	/**
	 * Closes the PsionFileOutputStream object and the associated handle to the PsionFile object.
	 *
	 * @throws IOException
	 */
	public void close() throws IOException{
		this.rfsv.closeHandle(this.handle);
		this.file.refreshDetails();
	}

	/**
	 * Flushes the buffers used by the PsionFileOutputStream.
	 *
	 * @throws IOException
	 */
	public void flush() throws IOException{
		this.rfsv.flush(this.handle);
		this.file.refreshDetails();
	}

	/**
	 * Writes a buffer of data to a PsionFile object.
	 *
	 * @param arr The array of data to be written.
	 * @param off The offset in arr to write from.
	 * @param len The number of bytes to write.
	 * @throws IOException
	 */
	public void write(byte arr[], int off, int len) throws IOException{
		// Larger requests are split: a 5000-byte write goes out as 2040, 2040 and 920.
		final int MAX_WRITE = 2040; // Largest chunk written per call.
		int total_length = off + len;

		// A do-while, so len 0 still issues one writeFile call of 0 bytes.
		do {
			int thisPart = Math.min(MAX_WRITE, len);
			rfsv.writeFile(this.handle, arr, off, thisPart);
			off += thisPart;
			len -= thisPart;
		} while(off < total_length);
		// Refreshed once per call, after every chunk is sent.
		this.file.refreshDetails();
	}

	/**
	 * Writes a single byte. Calls write(byte[], int off, int len).
	 *
	 * @param b The byte to be written.
	 * @throws IOException
	 */
	public void write(int b) throws IOException{
		this.buffer[0] = (byte)b;
		this.write(this.buffer, 0, 1);
	}
}
