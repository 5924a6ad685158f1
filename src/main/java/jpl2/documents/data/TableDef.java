package jpl2.documents.data;

import java.io.IOException;

import jpl2.common.Data;

/**
 * One table definition of a DBMS schema stream: name, columns, clustering, token stream and
 * indexes (the indexes are read past, not kept).
 */
public class TableDef {

	private String name;
	private Field[] fieldDefinitions = new Field[0];
	private int clustering;
	private int tokenId;

	public TableDef() {
	}

	public TableDef(Data data) throws IOException {
		name = data.readSpecialString();
		fieldDefinitions = new Field[data.readExtendedLength()];
		for (int i = 0; i < fieldDefinitions.length; i++) {
			String colName = data.readSpecialString();
			int type = data.readUnsignedByte();
			int attributes = data.readUnsignedByte();
			int maxLength = 0;
			// Only Text8, Text16 and Binary carry a maximum length.
			if (type >= 11 && type <= 13) {
				maxLength = data.readUnsignedByte();
			}
			fieldDefinitions[i] = new Field(colName, type, attributes, maxLength);
		}
		clustering = data.readExtendedLength();
		tokenId = data.readInt();

		int indexes = data.readExtendedLength();
		for (int i = 0; i < indexes; i++) {
			data.readSpecialString();	// index name
			data.skipBytes(2);			// comparison, unique
			int keys = data.readExtendedLength();
			for (int k = 0; k < keys; k++) {
				data.readSpecialString();	// column
				data.skipBytes(2);			// length, order
			}
			data.readInt();				// token id
		}
	}

	public String getName() {
		return name;
	}

	public Field[] getFieldDefinitions() {
		return fieldDefinitions;
	}

	public int getTokenId() {
		return tokenId;
	}

	public int getClustering() {
		return clustering;
	}
}
