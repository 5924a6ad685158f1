package jpl2.documents.sections;

public class Cell {

	public int getColumn() {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public void setColumn(int value) {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public int getRow() {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public void setRow(int value) {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public Object getValue() {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public void setValue(Object value) {
		throw new UnsupportedOperationException("[sheet] issue");
	}
}
