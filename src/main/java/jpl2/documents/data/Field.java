package jpl2.documents.data;

public class Field {

	public Object getValue() {
		throw new UnsupportedOperationException("[data] issue");
	}
}
