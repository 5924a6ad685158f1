/*
 * Reads and writes a Sheet workbook through a table of absolute offsets. Reading takes the name
 * and worksheet-list offsets from the header and jumps to each. toData reserves 20 bytes for five
 * offsets, writes empty info, formula and variable blocks, the name, the list and the worksheets,
 * then goes back to fill in each offset.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * The Sheet workbook: its name and worksheets. Formulas, variables and graphs are not kept; they
 * are written empty.
 */
public class WorkbookSection implements Section {
	public static final int ID = 0x1000011D;

	private Worksheet[] worksheets = new Worksheet[0];
	private String name = "Sheet1";

	public WorkbookSection() {
	}

	public WorkbookSection(Data data) throws IOException {
		// A first byte of 4 means a name offset is present; otherwise the name stays "Sheet1".
		boolean hasName = data.readUnsignedByte() == 4;
		// Info and formula list.
		data.skipBytes(8);
		int listOffset = data.readInt();
		// Variable list.
		data.skipBytes(4);
		if (hasName) {
			// Offsets point at a one-byte marker before the data, which toData writes as 2, hence
			// the + 1.
			data.setOffset(data.readInt() + 1);
			name = data.readSpecialString();
		}
		data.setOffset(listOffset + 1);
		int[] offsets = new int[data.readExtendedLength()];
		for (int i = 0; i < offsets.length; i++) {
			// Each list entry is a one-byte index and a four-byte offset, the 5 bytes per entry
			// that toData reserves.
			data.skipBytes(1);
			offsets[i] = data.readInt();
		}
		worksheets = new Worksheet[offsets.length];
		for (int i = 0; i < offsets.length; i++) {
			data.setOffset(offsets[i]);
			worksheets[i] = new Worksheet(data);
		}
	}

	public Worksheet[] getWorksheets() {
		return worksheets;
	}

	public void setWorksheets(Worksheet[] worksheets) {
		this.worksheets = worksheets;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		int offsetsAt = data.getOffset() + 1;
		data.writeByte(4);
		data.skipBytes(20);
		int info = data.getOffset();
		data.write(new byte[] { 2, 0, 3 });
		int formulas = data.getOffset();
		data.write(new byte[] { 2, 0 });
		int variables = data.getOffset();
		data.write(new byte[] { 2, 0 });
		int nameAt = data.getOffset();
		data.writeByte(2);
		data.writeSpecialString(name);
		int list = data.getOffset();
		data.writeByte(2);
		data.writeSpecialLength(worksheets.length);
		int entries = data.getOffset();
		data.skipBytes(5 * worksheets.length);
		for (int i = 0; i < worksheets.length; i++) {
			int offset = data.getOffset();
			worksheets[i].toData(data);
			int end = data.getOffset();
			// The entry of worksheet i = 2 lies at entries + 10.
			data.setOffset(entries + 5 * i);
			data.writeByte(i);
			data.writeInt(offset);
			data.setOffset(end);
		}
		int end = data.getOffset();
		// The order matches the reader: it skips info and formulas, reads the list, skips
		// variables, then reads the name.
		data.setOffset(offsetsAt);
		data.writeInt(info);
		data.writeInt(formulas);
		data.writeInt(list);
		data.writeInt(variables);
		data.writeInt(nameAt);
		data.setOffset(end);
	}
}
