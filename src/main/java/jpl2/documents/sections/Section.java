package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * A section of an EPOC section document: its UID and how it is written.
 */
public interface Section {
	int getId();

	void toData(Data data) throws IOException;
}
