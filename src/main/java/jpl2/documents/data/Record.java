package jpl2.documents.data;

public class Record {

	public Field[] getFields() {
		throw new UnsupportedOperationException("[data] issue");
	}
}
