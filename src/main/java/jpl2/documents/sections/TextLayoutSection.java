package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

public class TextLayoutSection implements Section {
	public static final int ID = 0x10000143;

	public TextLayoutSection() {
	}

	public TextLayoutSection(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setTextSection(TextSection value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setStyled(boolean value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public ParagraphElement[] getParagraphs() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setParagraphs(ParagraphElement[] value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public ParagraphType[] getParagraphTypes() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setParagraphTypes(ParagraphType[] value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setInlineElements(InlineElement[] value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public static class ParagraphElement {

		public ParagraphType getParagraphType() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public String getText() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public int getWordStyleID() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setWordStyleID(int value) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public ParagraphLayoutList getParagraphLayout() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setParagraphLayout(ParagraphLayoutList value) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public InlineElement[] getInlineElements() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setNumberOfCharacters(int value) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setNumberOfInlineElements(int value) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setParagraphTypeID(int value) {
			throw new UnsupportedOperationException("[word] issue");
		}
	}

	public static class InlineElement {

		public String getText() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public CharacterLayoutList getCharacterLayout() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setCharacterLayout(CharacterLayoutList value) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public EmbeddedObjectSection getEmbeddedObject() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public int getEmbeddedObjectWidth() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public int getEmbeddedObjectHeight() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setNumberOfCharacters(int value) {
			throw new UnsupportedOperationException("[word] issue");
		}
	}

	public static class ParagraphType {

		public int getType() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setType(int value) {
			throw new UnsupportedOperationException("[word] issue");
		}

		public int getWordStyleID() {
			throw new UnsupportedOperationException("[word] issue");
		}

		public void setWordStyleID(int value) {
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
