/*
 * Holds the bounds of a worksheet cell range as first and last row and column, each -1 until it is
 * read or set. The Data constructor skips four bytes, then reads four ints and prints each one to
 * standard output; the setters let a caller build or change a grid by hand.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class WorksheetGrid {
	private int firstColumn = -1;
	private int firstRow = -1;
	private int lastColumn = -1;
	private int lastRow = -1;

	public WorksheetGrid() {

	}

	public WorksheetGrid(Data data) throws IOException {
		data.skipBytes(4);

		// The stream order is row before column for each corner, which differs from the order the
		// fields are declared in.
		this.firstRow = data.readInt();
		this.firstColumn = data.readInt();
		this.lastRow = data.readInt();
		this.lastColumn = data.readInt();

		System.out.println("firstRow=" + firstRow);
		System.out.println("firstColumn=" + firstColumn);
		System.out.println("lastRow=" + lastRow);
		System.out.println("lastColumn=" + lastColumn);
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getLastColumn() {
		return lastColumn;
	}

	public int getLastRow() {
		return lastRow;
	}

	public void setFirstColumn(int value) {
		firstColumn = value;
	}

	public void setFirstRow(int value) {
		firstRow = value;
	}

	public void setLastColumn(int value) {
		lastColumn = value;
	}

	public void setLastRow(int value) {
		lastRow = value;
	}
}
