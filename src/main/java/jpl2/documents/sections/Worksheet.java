package jpl2.documents.sections;

import java.awt.Dimension;
import java.io.IOException;

import jpl2.common.Data;

/**
 * One worksheet of a workbook: its cells. Line layouts and the grid are not kept.
 */
public class Worksheet {
	// 04, show zeros, then the default cell layout: paragraph list, character list (10 pt
	// Univers) and number format.
	private static final byte[] HEADER = { 4, 1, 2, 7, 2, 0, 0, 0, 6, 2, 15, 0, 0, 0, 0x1C,
			(byte) 0xC8, 0, 0, 0, 0x22, 8, 'U', 'n', 'i', 'v', 'e', 'r', 's', 1, 2, 0, 4 };

	private Cell[] cells = new Cell[0];

	public Worksheet() {
	}

	Worksheet(Data data) throws IOException {
		data.skipBytes(2);
		Cell.skipLayout(data);
		// Row and column line sections.
		data.skipBytes(8);
		data.setOffset(data.readInt());
		data.skipBytes(2);
		cells = new Cell[data.readExtendedLength()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Cell(data);
		}
	}

	void toData(Data data) throws IOException {
		data.write(HEADER);
		int offsetsAt = data.getOffset();
		data.skipBytes(20);
		int rowLines = data.getOffset();
		data.write(new byte[] { 2, 0 });
		int columnLines = data.getOffset();
		data.write(new byte[] { 2, 0 });
		int cellList = data.getOffset();
		data.writeByte(2);
		data.writeByte(0);
		data.writeSpecialLength(cells.length);
		for (int i = 0; i < cells.length; i++) {
			cells[i].toData(data);
		}
		int grid = data.getOffset();
		data.write(new byte[] { 0x3F, (byte) 0x80, (byte) 0x90, 3 });
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(0x3FFF);
		data.writeInt(0xFF);
		data.writeInt(264);
		data.writeByte(0);
		data.writeInt(1008);
		// No column widths, then zeros up to the end marker as on the device.
		data.write(new byte[27]);
		data.write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
		int unknown = data.getOffset();
		data.writeInt(0);
		int end = data.getOffset();
		data.setOffset(offsetsAt);
		data.writeInt(rowLines);
		data.writeInt(columnLines);
		data.writeInt(cellList);
		data.writeInt(grid);
		data.writeInt(unknown);
		data.setOffset(end);
	}

	public Cell[] getCells() {
		return cells;
	}

	public void setCells(Cell[] value) {
		cells = value;
	}

	/** Width is the largest column + 1, height the largest row + 1. */
	public Dimension calculateSize() {
		Dimension size = new Dimension(0, 0);
		for (int i = 0; i < cells.length; i++) {
			size.width = Math.max(size.width, cells[i].getColumn() + 1);
			size.height = Math.max(size.height, cells[i].getRow() + 1);
		}
		return size;
	}

	public Cell getCell(int column, int row) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].getColumn() == column && cells[i].getRow() == row) return cells[i];
		}
		return null;
	}
}
