package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * One worksheet cell: its column, row and value (Integer, Double, Boolean or String; errors read
 * as their text, blank cells as "").
 */
public class Cell {
	private static final String[] ERRORS = { "", "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?",
			"#NUM!", "#N/A" };

	private int column;
	private int row;
	private Object value = "";

	public Cell() {
	}

	Cell(Data data) throws IOException {
		int p = data.readUnsignedByte() | (data.readUnsignedByte() << 8)
				| (data.readUnsignedByte() << 16);
		column = (p >> 2) & 0xFF;
		row = (p >> 10) & 0x3FFF;
		int flags = data.readUnsignedByte();
		switch (flags >> 5) {
		case 1:
			value = Integer.valueOf(data.readInt());
			break;
		case 2:
			value = Boolean.valueOf(data.readUnsignedByte() != 0);
			break;
		case 3:
			value = ERRORS[data.readUnsignedShort()];
			break;
		case 4:
			value = Double.valueOf(Double.longBitsToDouble(data.readLong()));
			break;
		case 5:
			value = data.readSpecialString();
			break;
		}
		if ((flags & 0x10) != 0) skipLayout(data);
		// Index into the formula list, which is not kept.
		if ((flags & 0x08) != 0) data.readExtendedLength();
	}

	/** Skips a cell layout: B 02, B flags, then the paragraph list, character list and number format it flags. */
	static void skipLayout(Data data) throws IOException {
		data.skipBytes(1);
		int flags = data.readUnsignedByte();
		if ((flags & 1) != 0) data.skipBytes(data.readInt());
		if ((flags & 2) != 0) data.skipBytes(data.readInt());
		if ((flags & 4) != 0) data.skipBytes(3);
	}

	void toData(Data data) throws IOException {
		int p = (column << 2) | (row << 10);
		data.writeByte(p);
		data.writeByte(p >> 8);
		data.writeByte(p >> 16);
		if (value instanceof Integer) {
			data.writeByte(0x20);
			data.writeInt(((Integer) value).intValue());
		} else if (value instanceof Boolean) {
			data.writeByte(0x40);
			data.writeByte(((Boolean) value).booleanValue() ? 1 : 0);
		} else if (value instanceof Double) {
			data.writeByte(0x80);
			data.writeLong(Double.doubleToLongBits(((Double) value).doubleValue()));
		} else {
			data.writeByte(0xA0);
			data.writeSpecialString(value.toString());
		}
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int value) {
		column = value;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int value) {
		row = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
