package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class WordStylesSection implements Section {
	public static final int ID = 0x10000104;

	public WordStylesSection() {
	}

	public WordStylesSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Style getNormalStyle() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Style[] getStyles() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setStyles(Style[] value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Style findStyle(int id) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public static class Style {

		public Style(int id, String name, int kind, ParagraphLayoutList paragraphLayout, CharacterLayoutList characterLayout) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public int getId() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public String getName() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public ParagraphLayoutList getParagraphLayout() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setParagraphLayout(ParagraphLayoutList value) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public CharacterLayoutList getCharacterLayout() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setCharacterLayout(CharacterLayoutList value) {
			throw new UnsupportedOperationException("[word] issue");
		}
	}
}
