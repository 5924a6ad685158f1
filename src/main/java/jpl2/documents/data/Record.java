package jpl2.documents.data;

/**
 * One row of a table; a null field is an SQL NULL.
 */
public class Record {

	private Field[] fields = new Field[0];

	public Record() {
	}

	public Record(Field[] f) {
		fields = f;
	}

	public Field[] getFields() {
		return fields;
	}

	public void setFields(Field[] f) {
		fields = f;
	}
}
