package jpl2.documents.sections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpl2.common.Data;

/**
 * The layout of a Word text: paragraph types, paragraphs and the inline elements (character
 * runs and embedded objects) of paragraphs that have their own layout. Paragraphs and
 * inlines store counts; link() derives where each starts and which type and inlines it has.
 */
public class TextLayoutSection implements Section {
	public static final int ID = 0x10000143;

	private static final int OBJECT = 0x10000051;
	private static final int MAX_TYPES = 255;

	private TextSection textSection = null;
	private boolean styled = true;
	private ParagraphType[] paragraphTypes = new ParagraphType[0];
	private ParagraphElement[] paragraphs = new ParagraphElement[0];
	private InlineElement[] inlineElements = new InlineElement[0];

	public TextLayoutSection() {
	}

	public TextLayoutSection(Data data) throws IOException {
		styled = data.readUnsignedShort() != 0;
		paragraphTypes = new ParagraphType[data.readUnsignedByte()];
		for (int i = 0; i < paragraphTypes.length; i++) {
			ParagraphType t = new ParagraphType();
			t.setType(data.readInt());
			t.setParagraphLayout(new ParagraphLayoutList(data));
			if (styled) {
				t.setWordStyleID(data.readUnsignedByte());
			}
			t.setCharacterLayout(new CharacterLayoutList(data));
			paragraphTypes[i] = t;
		}
		paragraphs = new ParagraphElement[data.readInt()];
		for (int i = 0; i < paragraphs.length; i++) {
			ParagraphElement p = new ParagraphElement();
			p.setNumberOfCharacters(data.readInt());
			p.setParagraphTypeID(data.readUnsignedByte());
			if (p.paragraphTypeID == 0) {
				p.setParagraphLayout(new ParagraphLayoutList(data));
				if (styled) {
					p.setWordStyleID(data.readUnsignedByte());
				}
				p.setNumberOfInlineElements(data.readInt());
			}
			paragraphs[i] = p;
		}
		inlineElements = new InlineElement[data.readInt()];
		for (int i = 0; i < inlineElements.length; i++) {
			InlineElement e = new InlineElement();
			int kind = data.readUnsignedByte();
			e.setNumberOfCharacters(data.readInt());
			e.setCharacterLayout(new CharacterLayoutList(data));
			if (kind == 1) {
				data.readInt();
				int objectOffset = data.readInt();
				e.setEmbeddedObjectWidth(data.readInt());
				e.setEmbeddedObjectHeight(data.readInt());
				int offset = data.getOffset();
				data.setOffset(objectOffset);
				e.setEmbeddedObject(new EmbeddedObjectSection(data));
				data.setOffset(offset);
			}
			inlineElements[i] = e;
		}
		link();
		for (int i = 0; i < paragraphs.length; i++) {
			if (paragraphs[i].type != null) {
				paragraphs[i].setWordStyleID(paragraphs[i].type.getWordStyleID());
			}
		}
	}

	/** Gives each paragraph and inline its start, each paragraph its type and inlines. */
	private void link() {
		int start = 0;
		int next = 0;
		for (int i = 0; i < paragraphs.length; i++) {
			ParagraphElement p = paragraphs[i];
			p.section = this;
			p.start = start;
			p.type = null;
			for (int j = 0; j < paragraphTypes.length && p.paragraphTypeID != 0; j++) {
				if (paragraphTypes[j].getType() == p.paragraphTypeID) {
					p.type = paragraphTypes[j];
					break;
				}
			}
			int n = p.paragraphTypeID != 0 ? 0
					: Math.max(0, Math.min(p.numberOfInlineElements, inlineElements.length - next));
			p.inlines = Arrays.copyOfRange(inlineElements, next, next + n);
			next += n;
			int inlineStart = start;
			for (int j = 0; j < n; j++) {
				p.inlines[j].section = this;
				p.inlines[j].start = inlineStart;
				inlineStart += p.inlines[j].numberOfCharacters;
			}
			start += p.numberOfCharacters;
		}
	}

	String text(int start, int length) {
		if (textSection == null) {
			return "";
		}
		String raw = textSection.rawText();
		int from = Math.min(start, raw.length());
		int to = Math.max(from, Math.min(start + length, raw.length()));
		return raw.substring(from, to).replace('\u0006', '\n');
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		link();
		data.writeShort(styled ? 1 : 0);
		int nTypes = Math.min(paragraphTypes.length, MAX_TYPES);
		data.writeByte(nTypes);
		for (int i = 0; i < nTypes; i++) {
			ParagraphType t = paragraphTypes[i];
			data.writeInt(t.getType());
			t.getParagraphLayout().toData(data);
			if (styled) {
				data.writeByte(t.getWordStyleID() & 0xFF);
			}
			t.getCharacterLayout().toData(data);
		}

		// The paragraph lengths must add up to the text as written (ending with 0x06).
		int missing = 0;
		if (textSection != null) {
			missing = textSection.psionText().length();
			for (int i = 0; i < paragraphs.length; i++) {
				missing -= paragraphs[i].numberOfCharacters;
			}
		}
		List<InlineElement> inlines = new ArrayList<InlineElement>();
		List<Integer> lengths = new ArrayList<Integer>();
		data.writeInt(paragraphs.length);
		for (int i = 0; i < paragraphs.length; i++) {
			ParagraphElement p = paragraphs[i];
			int n = p.numberOfCharacters + (i == paragraphs.length - 1 ? missing : 0);
			data.writeInt(n);
			ParagraphType t = p.type;
			if (t != null && p.paragraphTypeID <= MAX_TYPES) {
				data.writeByte(p.paragraphTypeID);
				continue;
			}
			int first = inlines.size();
			data.writeByte(0);
			if (t == null) {
				p.paragraphLayout.toData(data);
				int rest = n;
				for (int j = 0; j < p.inlines.length; j++) {
					inlines.add(p.inlines[j]);
					lengths.add(p.inlines[j].numberOfCharacters);
					rest -= p.inlines[j].numberOfCharacters;
				}
				// The inlines must cover the paragraph: the last one takes the difference.
				if (inlines.size() > first) {
					lengths.set(lengths.size() - 1, lengths.get(lengths.size() - 1) + rest);
				}
			} else {
				// A type beyond the 255 a file can hold: its layouts go into the paragraph.
				t.getParagraphLayout().toData(data);
				InlineElement e = new InlineElement();
				e.setCharacterLayout(t.getCharacterLayout());
				inlines.add(e);
				inlines.add(e);
				lengths.add(Math.min(n, 1));
				lengths.add(n - Math.min(n, 1));
			}
			if (styled) {
				data.writeByte((t == null ? p.wordStyleID : t.getWordStyleID()) & 0xFF);
			}
			data.writeInt(inlines.size() - first);
		}

		List<Integer> objectOffsets = new ArrayList<Integer>();
		data.writeInt(inlines.size());
		for (int i = 0; i < inlines.size(); i++) {
			InlineElement e = inlines.get(i);
			data.writeByte(e.embeddedObject == null ? 0 : 1);
			data.writeInt(lengths.get(i));
			e.characterLayout.toData(data);
			if (e.embeddedObject != null) {
				data.writeInt(OBJECT);
				objectOffsets.add(data.getOffset());
				data.writeInt(0);
				data.writeInt(e.embeddedObjectWidth);
				data.writeInt(e.embeddedObjectHeight);
			}
		}
		int k = 0;
		for (int i = 0; i < inlines.size(); i++) {
			if (inlines.get(i).embeddedObject != null) {
				int offset = data.getOffset();
				inlines.get(i).embeddedObject.toData(data);
				int end = data.getOffset();
				data.setOffset(objectOffsets.get(k++));
				data.writeInt(offset);
				data.setOffset(end);
			}
		}
	}

	public TextSection getTextSection() {
		return textSection;
	}

	public void setTextSection(TextSection value) {
		textSection = value;
		link();
	}

	/** Word files are always styled: each paragraph and type carries a style id. */
	public boolean isStyled() {
		return styled;
	}

	public void setStyled(boolean value) {
		styled = value;
	}

	public ParagraphElement[] getParagraphs() {
		return paragraphs;
	}

	public void setParagraphs(ParagraphElement[] value) {
		paragraphs = value;
		link();
	}

	/** The types are numbered 1..n in array order. */
	public ParagraphType[] getParagraphTypes() {
		return paragraphTypes;
	}

	public void setParagraphTypes(ParagraphType[] value) {
		paragraphTypes = value;
		link();
	}

	/** All inline elements; paragraphs with their own layout take them in order. */
	public InlineElement[] getInlineElements() {
		return inlineElements;
	}

	public void setInlineElements(InlineElement[] value) {
		inlineElements = value;
		link();
	}

	public static class ParagraphElement {
		private int numberOfCharacters;
		private int paragraphTypeID;
		private int wordStyleID;
		private int numberOfInlineElements;
		private ParagraphLayoutList paragraphLayout = new ParagraphLayoutList();

		TextLayoutSection section;
		int start;
		ParagraphType type;
		InlineElement[] inlines = new InlineElement[0];

		/** @return the type of a typed paragraph, null for a paragraph with its own layout */
		public ParagraphType getParagraphType() {
			return type;
		}

		/** @return the paragraph's text, with its closing paragraph end as '\n' */
		public String getText() {
			return section == null ? "" : section.text(start, numberOfCharacters);
		}

		public int getWordStyleID() {
			return wordStyleID;
		}

		public void setWordStyleID(int value) {
			wordStyleID = value;
		}

		/** @return the paragraph's own layout, null for a typed paragraph */
		public ParagraphLayoutList getParagraphLayout() {
			return paragraphTypeID == 0 ? paragraphLayout : null;
		}

		public void setParagraphLayout(ParagraphLayoutList value) {
			paragraphLayout = value;
		}

		public InlineElement[] getInlineElements() {
			return inlines;
		}

		public int getNumberOfCharacters() {
			return numberOfCharacters;
		}

		public void setNumberOfCharacters(int value) {
			numberOfCharacters = value;
		}

		public int getNumberOfInlineElements() {
			return numberOfInlineElements;
		}

		public void setNumberOfInlineElements(int value) {
			numberOfInlineElements = value;
		}

		public int getParagraphTypeID() {
			return paragraphTypeID;
		}

		/** @param value the type number, 0 for a paragraph with its own layout */
		public void setParagraphTypeID(int value) {
			paragraphTypeID = value;
		}
	}

	public static class InlineElement {
		private int numberOfCharacters;
		private CharacterLayoutList characterLayout = new CharacterLayoutList();
		private EmbeddedObjectSection embeddedObject = null;
		private int embeddedObjectWidth;
		private int embeddedObjectHeight;

		TextLayoutSection section;
		int start;

		public String getText() {
			return section == null ? "" : section.text(start, numberOfCharacters);
		}

		public CharacterLayoutList getCharacterLayout() {
			return characterLayout;
		}

		public void setCharacterLayout(CharacterLayoutList value) {
			characterLayout = value;
		}

		public EmbeddedObjectSection getEmbeddedObject() {
			return embeddedObject;
		}

		public void setEmbeddedObject(EmbeddedObjectSection value) {
			embeddedObject = value;
		}

		/** @return the object's width in twips */
		public int getEmbeddedObjectWidth() {
			return embeddedObjectWidth;
		}

		public void setEmbeddedObjectWidth(int value) {
			embeddedObjectWidth = value;
		}

		/** @return the object's height in twips */
		public int getEmbeddedObjectHeight() {
			return embeddedObjectHeight;
		}

		public void setEmbeddedObjectHeight(int value) {
			embeddedObjectHeight = value;
		}

		public int getNumberOfCharacters() {
			return numberOfCharacters;
		}

		public void setNumberOfCharacters(int value) {
			numberOfCharacters = value;
		}
	}

	public static class ParagraphType {
		private int type;
		private int wordStyleID;
		private ParagraphLayoutList paragraphLayout = new ParagraphLayoutList();
		private CharacterLayoutList characterLayout = new CharacterLayoutList();

		public int getType() {
			return type;
		}

		public void setType(int value) {
			type = value;
		}

		public int getWordStyleID() {
			return wordStyleID;
		}

		public void setWordStyleID(int value) {
			wordStyleID = value;
		}

		public ParagraphLayoutList getParagraphLayout() {
			return paragraphLayout;
		}

		public void setParagraphLayout(ParagraphLayoutList value) {
			paragraphLayout = value;
		}

		public CharacterLayoutList getCharacterLayout() {
			return characterLayout;
		}

		public void setCharacterLayout(CharacterLayoutList value) {
			characterLayout = value;
		}
	}
}
