package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class WorkbookSection implements Section {
	public static final int ID = 0x1000011D;

	public WorkbookSection() {
	}

	public WorkbookSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public Worksheet[] getWorksheets() {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public void setWorksheets(Worksheet[] worksheets) {
		throw new UnsupportedOperationException("[sheet] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[sheet] issue");
	}
}
