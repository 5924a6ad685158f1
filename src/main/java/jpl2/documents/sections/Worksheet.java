package jpl2.documents.sections;

public class Worksheet {

	public Cell[] getCells() {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public void setCells(Cell[] value) {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public java.awt.Dimension calculateSize() {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public Cell getCell(int column, int row) {
		throw new UnsupportedOperationException("[sheet] issue");
	}
}
