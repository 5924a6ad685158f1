package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class SketchSection implements Section {
	public static final int ID = 0x1000007D;

	public SketchSection() {
	}

	public SketchSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[sketch] issue");
	}

	public SketchSection(PaintDataSection paintData, int width, int height) {
		throw new UnsupportedOperationException("[sketch] issue");
	}

	public java.awt.image.BufferedImage getImage() {
		throw new UnsupportedOperationException("[sketch] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[sketch] issue");
	}
}
