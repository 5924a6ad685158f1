package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class WordStatusSection implements Section {
	public static final int ID = 0x10000243;

	public WordStatusSection() {
	}

	public WordStatusSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}
}
