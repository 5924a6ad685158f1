/*
 * Decodes and encodes a paragraph formatting list: a 4-byte length, then codes of one type byte
 * each and a size fixed by the code. Background colour and alignment are taken out into fields.
 * Every other code, the bullet included, is copied raw into otherCodes and written back after
 * them. The keep and patchLength helpers here are also used by CharacterLayoutList.
 */
package jpl2.documents.sections;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import jpl2.common.Data;

/**
 * A paragraph layout: L byte length, then codes. Alignment, background colour and the
 * bullet are modelled; every other code is kept raw (the bullet too) and written back.
 */
public class ParagraphLayoutList {
	private int horizontalAlignment = -1;
	private Color backgroundColor = null;
	private boolean bullet = false;
	private int bulletChar = 0;
	private byte[] otherCodes = new byte[0];

	public ParagraphLayoutList() {
	}

	public ParagraphLayoutList(Data data) throws IOException {
		int end = data.readInt();
		end += data.getOffset();
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		while (data.getOffset() < end) {
			int start = data.getOffset();
			int code = data.readUnsignedByte();
			// size is the number of value bytes after the type byte, used only by keep for codes
			// copied raw.
			int size;
			switch (code) {
			case 0x01:
				backgroundColor = new Color(data.readUnsignedByte(), data.readUnsignedByte(), data.readUnsignedByte());
				continue;
			case 0x05:
				horizontalAlignment = data.readUnsignedByte();
				continue;
			case 0x15:
				// The bullet's own size byte counts the bytes after it; the int and character are
				// read to fill the bullet fields, then the break lets keep rewind and copy the
				// whole entry, 1 + size bytes after the type byte.
				size = 1 + data.readUnsignedByte();
				data.readInt();
				bulletChar = data.readUnsignedByte();
				bullet = true;
				break;
			case 0x02: case 0x03: case 0x04: case 0x07: case 0x09: case 0x0A: case 0x10: case 0x16:
				size = 4;
				break;
			case 0x06: case 0x08: case 0x0B: case 0x0C: case 0x0D: case 0x0E: case 0x0F:
				size = 1;
				break;
			case 0x11: case 0x12: case 0x13: case 0x14:
				size = 9;
				break;
			case 0x17:
				size = 5;
				break;
			default:
				// An unknown code's size cannot be known, so everything from it to end is copied
				// raw, which also ends the loop.
				size = end - start - 1;
			}
			keep(data, start, size, other);
		}
		otherCodes = other.toByteArray();
		// Leaves the reader just after the list whatever the codes consumed.
		data.setOffset(end);
	}

	public void toData(Data data) throws IOException {
		int lengthOffset = data.getOffset();
		// Placeholder for the length, overwritten by patchLength once the body has been written.
		data.writeInt(0);
		if (backgroundColor != null) {
			data.writeByte(0x01);
			data.writeByte(backgroundColor.getRed());
			data.writeByte(backgroundColor.getGreen());
			data.writeByte(backgroundColor.getBlue());
		}
		if (horizontalAlignment != -1) {
			data.writeByte(0x05);
			data.writeByte(horizontalAlignment);
		}
		// The raw codes, bullet entry included, come after the modelled fields.
		data.write(otherCodes);
		patchLength(data, lengthOffset);
	}

	/** Keeps the code at start, its type byte and size bytes, raw. */
	static void keep(Data data, int start, int size, ByteArrayOutputStream out) throws IOException {
		// Rewinding to start rereads the type byte with the value bytes, and leaves the offset
		// just past the code, where the caller's loop expects the next one.
		data.setOffset(start);
		byte[] raw = new byte[1 + size];
		data.readFully(raw);
		out.write(raw);
	}

	/** Writes the byte length of the list that starts with its length at lengthOffset. */
	static void patchLength(Data data, int lengthOffset) {
		int end = data.getOffset();
		data.setOffset(lengthOffset);
		// The length excludes its own 4 bytes, e.g. lengthOffset 100 and end 130 give 26; the
		// offset then returns to end so writing carries on after the list.
		data.writeInt(end - lengthOffset - 4);
		data.setOffset(end);
	}

	/** @return 0 left, 1 centre, 2 right, 3 justified, -1 not specified */
	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int alignment) {
		horizontalAlignment = alignment;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color color) {
		backgroundColor = color;
	}

	public boolean isBullet() {
		return bullet;
	}

	public void setBullet(boolean bullet) {
		this.bullet = bullet;
	}

	/** @return the Cp1252 code of the bullet, 0 for no visible bullet */
	public int getBulletChar() {
		return bulletChar;
	}

	public void setBulletChar(int bulletChar) {
		this.bulletChar = bulletChar;
	}

	public byte[] getOtherCodes() {
		return otherCodes;
	}

	public void setOtherCodes(byte[] otherCodes) {
		this.otherCodes = otherCodes;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParagraphLayoutList)) {
			return false;
		}
		ParagraphLayoutList l = (ParagraphLayoutList) o;
		// hashCode combines the same fields so equal lists hash alike.
		return horizontalAlignment == l.horizontalAlignment && Objects.equals(backgroundColor, l.backgroundColor)
				&& bullet == l.bullet && bulletChar == l.bulletChar && Arrays.equals(otherCodes, l.otherCodes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(horizontalAlignment, backgroundColor, bullet, bulletChar) * 31 + Arrays.hashCode(otherCodes);
	}
}
