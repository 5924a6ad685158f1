package jpl2.documents.sections;

import java.awt.Color;
import java.io.IOException;

import jpl2.common.Data;

public class ParagraphLayoutList {

	public ParagraphLayoutList() {
	}

	public ParagraphLayoutList(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getHorizontalAlignment() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setHorizontalAlignment(int alignment) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Color getBackgroundColor() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setBackgroundColor(Color color) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public boolean isBullet() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getBulletChar() {
		throw new UnsupportedOperationException("[word] issue");
	}
}
