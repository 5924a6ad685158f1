package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class AppIDSection implements Section {
	public static final int ID = 0x10000089;

	public AppIDSection() {
	}

	public AppIDSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public AppIDSection(int appUid, String appName) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}
}
