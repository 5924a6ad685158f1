/*
 * Reads and writes Word's style table in one fixed order: the Normal style's paragraph and
 * character layouts and hotkey, a hotkey list for the named styles, then each named style's name,
 * kind, outline level and layouts. Ids are not in the data; reading numbers the named styles
 * downward from 255, and findStyle looks styles up by those numbers. toData writes the same order
 * back and adds one 0xFF byte per named style, which the reading constructor does not consume.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * Word's styles: the Normal style and the named styles. Ids are not stored: Normal is 0,
 * the others 255, 254, ... in list order.
 */
public class WordStylesSection implements Section {
	public static final int ID = 0x10000104;

	private Style normalStyle;
	private Style[] styles = new Style[0];

	/**
	 * Builds only a Normal style with no named styles: 10 pt Times New Roman with font code 3 and
	 * hotkey 'N'.
	 */
	public WordStylesSection() {
		ParagraphLayoutList para = new ParagraphLayoutList();
		para.setHorizontalAlignment(0);
		para.setOtherCodes(new byte[] { 0x0A, 100, 0, 0, 0 });
		CharacterLayoutList chars = new CharacterLayoutList();
		chars.setTextSize(10);
		chars.setFontName("Times New Roman");
		chars.setFontCode(3);
		normalStyle = new Style(0, "Normal", 0, para, chars);
		normalStyle.setHotkey('N');
	}

	public WordStylesSection(Data data) throws IOException {
		ParagraphLayoutList para = new ParagraphLayoutList(data);
		normalStyle = new Style(0, "Normal", 0, para, new CharacterLayoutList(data));
		normalStyle.setHotkey(data.readInt());
		// The hotkey count is stored apart from the style count; styles beyond it keep hotkey 0,
		// and extra hotkeys are dropped.
		int[] hotkeys = new int[data.readUnsignedByte()];
		for (int i = 0; i < hotkeys.length; i++) {
			hotkeys[i] = data.readInt();
		}
		styles = new Style[data.readUnsignedByte()];
		for (int i = 0; i < styles.length; i++) {
			Style s = new Style();
			// The first style gets 255, the second 254; the style at i = 2 gets 253.
			s.setId(255 - i);
			s.setName(data.readSpecialString());
			s.setKind(data.readInt());
			s.setOutlineLevel(data.readInt());
			s.setCharacterLayout(new CharacterLayoutList(data));
			s.setParagraphLayout(new ParagraphLayoutList(data));
			if (i < hotkeys.length) {
				s.setHotkey(hotkeys[i]);
			}
			styles[i] = s;
		}
	}

	public int getId() {
		return ID;
	}

	/**
	 * Both counts are styles.length, so rereading pairs each style with its own hotkey.
	 */
	public void toData(Data data) throws IOException {
		normalStyle.getParagraphLayout().toData(data);
		CharacterLayoutList chars = normalStyle.getCharacterLayout();
		// With no font name, Normal is written as Times New Roman with code 3, and the null name
		// and old code are then restored so writing leaves the Style unchanged.
		if (chars.getFontName() == null) {
			int code = chars.getFontCode();
			chars.setFontName("Times New Roman");
			chars.setFontCode(3);
			chars.toData(data);
			chars.setFontName(null);
			chars.setFontCode(code);
		} else {
			chars.toData(data);
		}
		data.writeInt(normalStyle.getHotkey());
		data.writeByte(styles.length);
		for (int i = 0; i < styles.length; i++) {
			data.writeInt(styles[i].getHotkey());
		}
		data.writeByte(styles.length);
		for (int i = 0; i < styles.length; i++) {
			Style s = styles[i];
			data.writeSpecialString(s.getName());
			data.writeInt(s.getKind());
			data.writeInt(s.getOutlineLevel());
			s.getCharacterLayout().toData(data);
			s.getParagraphLayout().toData(data);
		}
		for (int i = 0; i < styles.length; i++) {
			data.writeByte(0xFF);
		}
	}

	public Style getNormalStyle() {
		return normalStyle;
	}

	public void setNormalStyle(Style style) {
		normalStyle = style;
	}

	public Style[] getStyles() {
		return styles;
	}

	public void setStyles(Style[] value) {
		styles = value;
	}

	/** @return the style with this id (0 = Normal), or null */
	public Style findStyle(int id) {
		if (id == 0) {
			return normalStyle;
		}
		// Linear search by id; if ids set by hand repeat, the first match in list order wins.
		for (int i = 0; i < styles.length; i++) {
			if (styles[i].getId() == id) {
				return styles[i];
			}
		}
		return null;
	}

	public static class Style {
		private int id;
		private String name = "";
		private int kind;
		private int hotkey;
		private int outlineLevel;
		private ParagraphLayoutList paragraphLayout = new ParagraphLayoutList();
		private CharacterLayoutList characterLayout = new CharacterLayoutList();

		public Style() {
		}

		/**
		 * Stores the given layout objects themselves, so later changes to them show in this style.
		 */
		public Style(int id, String name, int kind, ParagraphLayoutList paragraphLayout, CharacterLayoutList characterLayout) {
			this.id = id;
			this.name = name;
			this.kind = kind;
			this.paragraphLayout = paragraphLayout;
			this.characterLayout = characterLayout;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/** @return 0x1000004C built-in, 0x1000004F removable */
		public int getKind() {
			return kind;
		}

		public void setKind(int kind) {
			this.kind = kind;
		}

		public int getHotkey() {
			return hotkey;
		}

		public void setHotkey(int hotkey) {
			this.hotkey = hotkey;
		}

		public int getOutlineLevel() {
			return outlineLevel;
		}

		public void setOutlineLevel(int outlineLevel) {
			this.outlineLevel = outlineLevel;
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
