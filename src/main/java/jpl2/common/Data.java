/*
 * Holds bytes in an array that grows on write, with one cursor, offset, shared by reads and
 * writes, and end marking how far the data goes. Reads check their bounds against end and throw
 * EOFException; writes overwrite at the cursor and push end forward when they pass it. Besides
 * fixed-size numbers it reads and writes several length-prefixed string forms whose length field
 * carries tag bits in its low bits. After writing, reset moves the cursor back so the same bytes
 * can be read or copied out.
 */
package jpl2.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A growable byte buffer with one cursor for reads and writes.
 * Numbers are little-endian, strings use the charset (Cp1252 by default).
 * length() is the number of bytes still to read: end - offset.
 */
public class Data {

	private byte[] buf;
	private int offset = 0;
	private int end = 0;
	private String charset = "Cp1252";

	public Data() {
		this(256);
	}

	public Data(int capacity) {
		buf = new byte[capacity];
	}

	public Data(byte[] b) {
		// The array is used as given, not copied, so changes show on both sides.
		buf = b;
		end = b.length;
	}

	public Data(Data d) {
		// Only the bytes up to end are copied, and at least one, so the copy's array is never
		// empty.
		buf = Arrays.copyOf(d.buf, Math.max(d.end, 1));
		end = d.end;
		offset = d.offset;
		charset = d.charset;
	}

	public void setCharSet(String name) throws UnsupportedEncodingException {
		try {
			if (!Charset.isSupported(name))
				throw new UnsupportedEncodingException(name);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(name);
		}
		charset = name;
	}

	public void reset() {
		offset = 0;
	}

	public void setLength(int n) {
		// May grow the array; bytes that newly fall inside the length keep whatever the array
		// held.
		ensure(n);
		end = n;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int n) {
		offset = n;
	}

	public int length() {
		// Gives zero, not a negative count, when skipBytes or setOffset has moved the cursor past
		// end.
		return Math.max(0, end - offset);
	}

	public byte[] getBuffer() {
		return buf;
	}

	public void skipBytes(int n) {
		offset += n;
	}

	public void deleteBytes(int n) {
		n = Math.min(n, length());
		if (n <= 0)
			return;
		// Removes n bytes at the cursor by shifting the rest left; n is clamped to what remains,
		// so with 10 bytes left, n of 15 removes 10.
		System.arraycopy(buf, offset + n, buf, offset, end - offset - n);
		end -= n;
	}

	public void append(Data d) {
		write(d.buf, d.offset, d.length());
	}

	public boolean equals(Object o) {
		if (!(o instanceof Data))
			return false;
		Data d = (Data) o;
		// Compares the bytes up to end, whatever the cursor; hashCode uses the same range, so
		// equal buffers hash alike.
		return end == d.end && Arrays.equals(buf, 0, end, d.buf, 0, end);
	}

	public int hashCode() {
		int h = 1;
		for (int i = 0; i < end; i++)
			h = 31 * h + buf[i];
		return h;
	}

	// ---- reads ----

	private void need(int n) throws IOException {
		// Rejects a negative count or cursor, and any read that would end beyond end.
		if (n < 0 || offset < 0 || offset + n > end)
			throw new EOFException("Read past the end of the data");
	}

	public byte readByte() throws IOException {
		need(1);
		return buf[offset++];
	}

	public int readUnsignedByte() throws IOException {
		return readByte() & 0xff;
	}

	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	public int readUnsignedShort() throws IOException {
		need(2);
		int v = (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8);
		offset += 2;
		return v;
	}

	public int readInt() throws IOException {
		need(4);
		int v = (buf[offset] & 0xff) | ((buf[offset + 1] & 0xff) << 8)
				| ((buf[offset + 2] & 0xff) << 16) | ((buf[offset + 3] & 0xff) << 24);
		offset += 4;
		return v;
	}

	public long readLong() throws IOException {
		need(8);
		long low = readInt() & 0xffffffffL;
		// The low word comes first and is masked, so its sign bit does not spread into the high
		// word.
		return low | ((long) readInt() << 32);
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		need(len);
		System.arraycopy(buf, offset, b, off, len);
		offset += len;
	}

	public String readString(int n) throws IOException {
		need(n);
		String s = new String(buf, offset, n, charset);
		offset += n;
		return s;
	}

	public String readString() throws IOException {
		return readString(readUnsignedShort());
	}

	public String readTerminatedString() throws IOException {
		int i = offset;
		// Scans for the zero without moving the cursor; the zero itself is skipped after the
		// string is read.
		while (i < end && buf[i] != 0)
			i++;
		if (i >= end)
			throw new EOFException("No terminating zero");
		String s = readString(i - offset);
		offset++;
		return s;
	}

	public String readSpecialString() throws IOException {
		int b = peek();
		int n;
		// The low bits of the first byte choose the width of the length field, and the length sits
		// above those bits. For example, "abc" written by writeSpecialString gives the byte 14; 14
		// & 3 is 2, so one byte is read, and 14 >>> 2 is 3.
		if ((b & 3) == 2)
			n = readUnsignedByte() >>> 2;
		else if ((b & 7) == 5)
			n = readUnsignedShort() >>> 3;
		else if ((b & 0xf) == 0xb)
			n = readInt() >>> 4;
		else
			throw new IOException("Bad string length " + b);
		return readString(n);
	}

	public int readExtendedLength() throws IOException {
		int b = peek();
		// Uses the same tags as writeSpecialLength: a low bit of 0 means one byte, low bits 01 two
		// bytes, 011 four bytes. For example, 200 is written as the short 801; 801 & 3 is 1, and
		// 801 >>> 2 is 200.
		if ((b & 1) == 0)
			return readUnsignedByte() >>> 1;
		if ((b & 3) == 1)
			return readUnsignedShort() >>> 2;
		if ((b & 7) == 3)
			return readInt() >>> 3;
		throw new IOException("Bad extended length " + b);
	}

	public String readExtendedString() throws IOException {
		return readString(readExtendedLength());
	}

	public int readMysteryLength() throws IOException {
		int v = readUnsignedShort();
		if ((v & 0x4000) != 0)
			return v & 0x3fff;
		return v;
	}

	private int peek() throws IOException {
		need(1);
		return buf[offset] & 0xff;
	}

	// ---- writes ----

	private void ensure(int size) {
		if (size > buf.length)
			buf = Arrays.copyOf(buf, Math.max(size, buf.length * 2 + 16));
	}

	public void write(byte[] b, int off, int len) {
		ensure(offset + len);
		System.arraycopy(b, off, buf, offset, len);
		offset += len;
		// Writing inside the data overwrites it; only writing past end extends it.
		end = Math.max(end, offset);
	}

	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	public void writeByte(int v) {
		write(new byte[] { (byte) v });
	}

	public void writeShort(int v) {
		write(new byte[] { (byte) v, (byte) (v >> 8) });
	}

	public void writeInt(int v) {
		write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	public void writeLong(long v) {
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}

	private byte[] encode(String s) {
		try {
			return s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			// Rethrown unchecked, so the write methods need not declare IOException.
			throw new IllegalStateException(e);
		}
	}

	public void writeString(String s) {
		byte[] b = encode(s);
		writeShort(b.length);
		write(b);
	}

	public void writeTerminatedString(String s) {
		write(encode(s));
		writeByte(0);
	}

	public void writeChars(String s) {
		write(encode(s));
	}

	public void writeSpecialString(String s) {
		byte[] b = encode(s);
		// Stores 2n+1 so that, after the shift in writeSpecialLength, the one-byte form ends in
		// the bits 10 that readSpecialString expects.
		writeSpecialLength(2 * b.length + 1);
		write(b);
	}

	public void writeSpecialLength(int v) {
		if (v < 0x80)
			writeByte(v << 1);
		else if (v < 0x4000)
			writeShort((v << 2) | 1);
		else
			writeInt((v << 3) | 3);
	}
}
