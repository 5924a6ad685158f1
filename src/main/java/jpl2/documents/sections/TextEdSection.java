package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * The text of a header or footer. Its jump table (date/page fields, layout) is skipped on
 * read and written back without them.
 */
public class TextEdSection {
	private static final int TEXT_ED = 0x1000005C;
	private static final int END = 0x10000064;
	private static final int UNKNOWN = 0x10000065;

	private TextSection text = new TextSection("");

	public TextEdSection() {
	}

	public TextEdSection(Data data) throws IOException {
		data.readInt();
		while (data.readInt() != END) {
			data.readInt();
		}
		text = new TextSection(data);
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String t) {
		text.setText(t);
	}

	public void toData(Data data) throws IOException {
		data.writeInt(TEXT_ED);
		data.writeInt(UNKNOWN);
		data.writeInt(0);
		data.writeInt(END);
		text.toData(data);
	}
}
