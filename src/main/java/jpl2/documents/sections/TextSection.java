package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class TextSection implements Section {
	public static final int ID = 0x10000106;

	public TextSection() {
	}

	public TextSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public TextSection(String text) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public String getText() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setText(String text) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}
}
