package jpl2.documents.data;

import java.io.IOException;

import jpl2.common.Data;

public class TableData {

	public TableData(Data data, int[] blockOffsets, TableDef def) throws IOException {
		throw new UnsupportedOperationException("[data] issue");
	}

	public Record[] getRecords() {
		throw new UnsupportedOperationException("[data] issue");
	}
}
