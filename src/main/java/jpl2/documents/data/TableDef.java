package jpl2.documents.data;

import java.io.IOException;

import jpl2.common.Data;

public class TableDef {

	public TableDef(Data data) throws IOException {
		throw new UnsupportedOperationException("[data] issue");
	}

	public Field[] getFieldDefinitions() {
		throw new UnsupportedOperationException("[data] issue");
	}
}
