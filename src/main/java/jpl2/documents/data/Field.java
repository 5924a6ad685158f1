package jpl2.documents.data;

/**
 * A column of a DBMS table: as a definition (value null) or as the value of one record.
 */
public class Field {

	private String name;
	private int type;
	/** Bit 0 NOT NULL, bit 1 auto-increment. */
	int attributes;
	int maxLength;
	private Object value;

	public Field() {
	}

	public Field(String name, int type, int attributes, int maxLength) {
		this.name = name;
		this.type = type;
		this.attributes = attributes;
		this.maxLength = maxLength;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object v) {
		value = v;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
