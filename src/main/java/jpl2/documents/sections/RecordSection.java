package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class RecordSection implements Section {
	public static final int ID = 0x10000052;

	public RecordSection() {
	}

	public RecordSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[record] issue");
	}

	public RecordSection(javax.sound.sampled.AudioInputStream in) throws IOException {
		throw new UnsupportedOperationException("[record] issue");
	}

	public javax.sound.sampled.AudioInputStream getAudioInputStream() {
		throw new UnsupportedOperationException("[record] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[record] issue");
	}
}
