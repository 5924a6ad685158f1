/*
 * Keeps Word's status section as an opaque byte block: reading copies exactly 14 bytes, and toData
 * writes the held array back as is.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * Word's status section: toolbars, flags, cursor and zoom, kept as its 14 raw bytes.
 */
public class WordStatusSection implements Section {
	public static final int ID = 0x10000243;

	private byte[] rawBytes = { 2, 0, 3, 1, 1, 0, 0, 0, 0, 0, (byte) 0xE8, 3, 0, 0 };

	public WordStatusSection() {
	}

	public WordStatusSection(Data data) throws IOException {
		rawBytes = new byte[14];
		data.readFully(rawBytes);
	}

	public byte[] getRawBytes() {
		return rawBytes;
	}

	public void setRawBytes(byte[] rawBytes) {
		this.rawBytes = rawBytes;
	}

	public int getId() {
		return ID;
	}

	/**
	 * Writes whatever array is set, so an array of another length changes the section's size.
	 */
	public void toData(Data data) throws IOException {
		data.write(rawBytes);
	}
}
