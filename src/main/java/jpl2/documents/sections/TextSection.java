package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * The text of a Word document. The raw EPOC text is kept; getText shows the paragraph
 * ends (0x06) as '\n' and setText turns '\n' back into 0x06.
 */
public class TextSection implements Section {
	public static final int ID = 0x10000106;

	private String text = "";

	public TextSection() {
	}

	public TextSection(Data data) throws IOException {
		text = data.readExtendedString();
	}

	public TextSection(String text) {
		setText(text);
	}

	public String getText() {
		return text.replace('\u0006', '\n');
	}

	public void setText(String text) {
		this.text = text.replace('\n', '\u0006');
	}

	/** The raw text with the closing paragraph end that toData writes. */
	String psionText() {
		return text.endsWith("\u0006") ? text : text + '\u0006';
	}

	/** The raw text as stored. */
	String rawText() {
		return text;
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		byte[] bytes = psionText().getBytes("Cp1252");
		data.writeSpecialLength(bytes.length);
		data.write(bytes);
	}
}
