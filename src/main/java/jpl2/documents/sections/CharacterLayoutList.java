/*
 * Decodes and encodes a character formatting list: a 4-byte length, then codes of one type byte
 * each followed by value bytes. The reading constructor walks the codes until the length is used
 * up. It stores colour, size, italic, bold, super/subscript, underline, strikethrough and font in
 * fields, and copies every other code raw into otherCodes through ParagraphLayoutList.keep. toData
 * writes the set fields first, then the raw codes, then patches the length with
 * ParagraphLayoutList.patchLength, so the written code order can differ from the order read.
 * Fields left null or -1 are not written at all.
 */
package jpl2.documents.sections;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import jpl2.common.Data;

/**
 * A character layout: L byte length, then codes. Font, size, colour and the text effects
 * are modelled (null or -1 = not specified); other codes are kept raw and written back.
 */
public class CharacterLayoutList {
	private String fontName = null;
	private int fontCode = -1;
	private int textSize = -1;
	private Color color = null;
	private Boolean bold = null;
	private Boolean italic = null;
	private Boolean underline = null;
	private Boolean strikethru = null;
	private Boolean subscript = null;
	private Boolean superscript = null;
	private byte[] otherCodes = new byte[0];

	public CharacterLayoutList() {
	}

	public CharacterLayoutList(Data data) throws IOException {
		// end is absolute: the stored length plus the offset just after it, e.g. a length of 10
		// read at offset 100 gives end 114.
		int end = data.readInt();
		end += data.getOffset();
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		while (data.getOffset() < end) {
			int start = data.getOffset();
			int code = data.readUnsignedByte();
			// Codes kept raw have one value byte unless a case below sets another size; keep
			// copies the type byte plus size bytes.
			int size = 1;
			switch (code) {
			case 0x19:
				color = new Color(data.readUnsignedByte(), data.readUnsignedByte(), data.readUnsignedByte());
				// Modelled codes continue past keep so they do not also land in otherCodes and get
				// written twice.
				continue;
			case 0x1C:
				// The stored value is divided by 20 and rounded, and toData multiplies by 20, e.g.
				// 240 gives 12 and back 240, but 250 gives 13 (12.5 rounds up) and is written back
				// as 260.
				textSize = Math.round(data.readInt() / 20f);
				continue;
			case 0x1D:
				italic = Boolean.valueOf(data.readUnsignedByte() != 0);
				continue;
			case 0x1E:
				bold = Boolean.valueOf(data.readUnsignedByte() != 0);
				continue;
			case 0x1F:
				// One byte covers both: 1 sets superscript, 2 sets subscript, any other value sets
				// both to false rather than leaving them null.
				int v = data.readUnsignedByte();
				superscript = Boolean.valueOf(v == 1);
				subscript = Boolean.valueOf(v == 2);
				continue;
			case 0x20:
				underline = Boolean.valueOf(data.readUnsignedByte() != 0);
				continue;
			case 0x21:
				strikethru = Boolean.valueOf(data.readUnsignedByte() != 0);
				continue;
			case 0x22:
				// The length byte counts the name plus the font code byte after it, so a length of
				// 6 means a 5-byte name followed by the code.
				fontName = data.readString(data.readUnsignedByte() - 1);
				fontCode = data.readUnsignedByte();
				continue;
			case 0x1A:
				size = 3;
				break;
			case 0x18: case 0x1B: case 0x23: case 0x24:
				break;
			default:
				// An unknown code's size cannot be known, so everything from it to end is copied
				// raw, which also ends the loop.
				size = end - start - 1;
			}
			ParagraphLayoutList.keep(data, start, size, other);
		}
		otherCodes = other.toByteArray();
		// Leaves the reader just after the list whatever the codes consumed.
		data.setOffset(end);
	}

	public void toData(Data data) throws IOException {
		int lengthOffset = data.getOffset();
		// Placeholder for the length, overwritten by patchLength once the body has been written.
		data.writeInt(0);
		if (color != null) {
			data.writeByte(0x19);
			data.writeByte(color.getRed());
			data.writeByte(color.getGreen());
			data.writeByte(color.getBlue());
		}
		if (textSize != -1) {
			data.writeByte(0x1C);
			data.writeInt(textSize * 20);
		}
		writeFlag(data, 0x1D, italic);
		writeFlag(data, 0x1E, bold);
		// If both are true, superscript wins; if neither is true but either is non-null, a 0 is
		// written so the setting is kept.
		if (Boolean.TRUE.equals(superscript)) {
			writeFlag(data, 0x1F, 1);
		} else if (Boolean.TRUE.equals(subscript)) {
			writeFlag(data, 0x1F, 2);
		} else if (superscript != null || subscript != null) {
			writeFlag(data, 0x1F, 0);
		}
		writeFlag(data, 0x20, underline);
		writeFlag(data, 0x21, strikethru);
		if (fontName != null) {
			byte[] name = fontName.getBytes("Cp1252");
			data.writeByte(0x22);
			data.writeByte(name.length + 1);
			data.write(name);
			// A font name with no code set is written with code 1.
			data.writeByte(fontCode == -1 ? 1 : fontCode);
		}
		data.write(otherCodes);
		ParagraphLayoutList.patchLength(data, lengthOffset);
	}

	private static void writeFlag(Data data, int code, Boolean value) {
		if (value != null) {
			writeFlag(data, code, value.booleanValue() ? 1 : 0);
		}
	}

	private static void writeFlag(Data data, int code, int value) {
		data.writeByte(code);
		data.writeByte(value);
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String name) {
		fontName = name;
	}

	/** @return the screen font: 0 Swiss, 1 Arial, 2 Courier, 3 Times; -1 not set */
	public int getFontCode() {
		return fontCode;
	}

	public void setFontCode(int code) {
		fontCode = code;
	}

	/** @return the size in points, -1 if not specified */
	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Boolean getBold() {
		return bold;
	}

	public void setBold(Boolean value) {
		bold = value;
	}

	public Boolean getItalic() {
		return italic;
	}

	public void setItalic(Boolean value) {
		italic = value;
	}

	public Boolean getUnderline() {
		return underline;
	}

	public void setUnderline(Boolean value) {
		underline = value;
	}

	public Boolean getStrikethru() {
		return strikethru;
	}

	public void setStrikethru(Boolean value) {
		strikethru = value;
	}

	public Boolean getSubscript() {
		return subscript;
	}

	public void setSubscript(Boolean value) {
		subscript = value;
	}

	public Boolean getSuperscript() {
		return superscript;
	}

	public void setSuperscript(Boolean value) {
		superscript = value;
	}

	public byte[] getOtherCodes() {
		return otherCodes;
	}

	public void setOtherCodes(byte[] otherCodes) {
		this.otherCodes = otherCodes;
	}

	@Override
	public boolean equals(Object o) {
		// Compares every modelled field plus the raw codes byte for byte; hashCode combines the
		// same values so equal lists hash alike.
		if (!(o instanceof CharacterLayoutList)) {
			return false;
		}
		CharacterLayoutList l = (CharacterLayoutList) o;
		return Objects.equals(fontName, l.fontName) && fontCode == l.fontCode && textSize == l.textSize
				&& Objects.equals(color, l.color) && Objects.equals(bold, l.bold) && Objects.equals(italic, l.italic)
				&& Objects.equals(underline, l.underline) && Objects.equals(strikethru, l.strikethru)
				&& Objects.equals(subscript, l.subscript) && Objects.equals(superscript, l.superscript)
				&& Arrays.equals(otherCodes, l.otherCodes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fontName, fontCode, textSize, color, bold, italic, underline, strikethru, subscript,
				superscript) * 31 + Arrays.hashCode(otherCodes);
	}
}
