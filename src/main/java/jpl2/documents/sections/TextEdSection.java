package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class TextEdSection {

	public TextEdSection() {
	}

	public TextEdSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public String getText() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}
}
