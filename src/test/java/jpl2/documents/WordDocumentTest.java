package jpl2.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.convert.JPLMinimalHTMLWriter;
import jpl2.convert.docexport.HTMLExporter;
import jpl2.convert.docexport.RTFExporter;
import jpl2.convert.docexport.TextExporter;
import jpl2.convert.docexport.XMLExporter;
import jpl2.convert.docimport.HTMLImporter;
import jpl2.convert.docimport.RTFImporter;
import jpl2.convert.docimport.TextImporter;
import jpl2.convert.docimport.XMLImporter;
import jpl2.documents.sections.EmbeddedObjectSection;
import jpl2.documents.sections.PaintDataSection;
import jpl2.documents.sections.Section;
import jpl2.documents.sections.SketchSection;
import jpl2.documents.sections.TextLayoutSection;
import jpl2.documents.sections.TextLayoutSection.InlineElement;
import jpl2.documents.sections.TextLayoutSection.ParagraphElement;

public class WordDocumentTest {
	private static final int[] IDS = { 0x10000089, 0x10000243, 0x10000104, 0x10000105, 0x10000106, 0x10000143 };
	private static final String TEXT = "Heading\u0006Bold red under\u0007big\u0006item\u0006";

	@BeforeClass
	public static void register() {
		DocType.registerDefaultClasses();
	}

	static byte[] b(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			if (p instanceof String) {
				out.writeBytes(((String) p).getBytes(Charset.forName("Cp1252")));
			} else {
				out.write((Integer) p);
			}
		}
		return out.toByteArray();
	}

	static void list(Data d, byte[] codes) {
		d.writeInt(codes.length);
		d.write(codes);
	}

	static byte[] bytes(Data d) {
		d.reset();
		return Arrays.copyOf(d.getBuffer(), d.length());
	}

	/** The sections of a Word file, in the order of IDS, laid out as the device writes them. */
	static byte[][] sections() {
		Data app = new Data();
		app.writeInt(0x1000007F);
		app.writeSpecialString("Word.app");

		Data styles = new Data();
		list(styles, b(0x05, 0, 0x0A, 100, 0, 0, 0));
		list(styles, b(0x1C, 200, 0, 0, 0, 0x22, 16, "Times New Roman", 3));
		styles.writeInt('N');
		styles.writeByte(1);
		styles.writeInt('1');
		styles.writeByte(1);
		styles.writeSpecialString("Heading 1");
		styles.writeInt(0x1000004C);
		styles.writeInt(1);
		list(styles, b(0x1C, 0x18, 1, 0, 0, 0x1E, 1));
		list(styles, b(0x09, 240, 0, 0, 0));
		styles.writeByte(0xFF);

		Data page = new Data();
		for (int v : new int[] { 1, 720, 720, 1440, 1440, 1440, 1440 }) {
			page.writeInt(v);
		}
		page.writeByte(1);
		page.writeInt(0);
		list(page, b());
		list(page, b());
		for (int v : new int[] { 0x1000005C, 0x10000065, 0, 0x10000064 }) {
			page.writeInt(v);
		}
		page.writeSpecialLength(6);
		page.write(b("Title", 6));
		page.writeByte(0);
		page.writeInt(1);
		for (int v : new int[] { 0x100000FD, 11906, 16838 }) {
			page.writeInt(v);
		}

		Data text = new Data();
		text.writeSpecialLength(TEXT.length());
		text.write(b(TEXT));

		Data layout = new Data();
		layout.writeShort(1);
		layout.writeByte(2);
		layout.writeInt(1); // centred, Heading 1, 14 pt
		list(layout, b(0x05, 1));
		layout.writeByte(255);
		list(layout, b(0x1C, 0x18, 1, 0, 0));
		layout.writeInt(2); // bullet 0x95
		list(layout, b(0x15, 16, 0xB3, 0, 0, 0, 0x95, 1, 0, 0, 0, 6, "Swiss", 0));
		layout.writeByte(0);
		list(layout, b());
		layout.writeInt(3);
		layout.writeInt(8);
		layout.writeByte(1);
		layout.writeInt(19); // justified, four runs
		layout.writeByte(0);
		list(layout, b(0x05, 3));
		layout.writeByte(0);
		layout.writeInt(4);
		layout.writeInt(5);
		layout.writeByte(2);
		layout.writeInt(4);
		byte[][] runs = { b(0x1E, 1), b(0x19, 255, 0, 0, 0x1D, 1), b(0x20, 1), b(0x1C, 0x18, 1, 0, 0) };
		int[] lengths = { 5, 3, 6, 5 };
		for (int i = 0; i < runs.length; i++) {
			layout.writeByte(0);
			layout.writeInt(lengths[i]);
			list(layout, runs[i]);
		}
		return new byte[][] { bytes(app), b(2, 0, 3, 1, 1, 0, 0, 0, 0, 0, 0xE8, 3, 0, 0), bytes(styles),
				bytes(page), bytes(text), bytes(layout) };
	}

	static byte[] file(DocType type, byte[][] sections) throws IOException {
		Data d = new Data();
		type.toData(d);
		d.writeInt(0);
		int[] offsets = new int[sections.length];
		for (int i = 0; i < sections.length; i++) {
			offsets[i] = d.getOffset();
			d.write(sections[i]);
		}
		int table = d.getOffset();
		d.writeByte(2 * sections.length);
		for (int i = 0; i < sections.length; i++) {
			d.writeInt(IDS[i]);
			d.writeInt(offsets[i]);
		}
		d.setOffset(16);
		d.writeInt(table);
		return bytes(d);
	}

	static WordDocument read(byte[] file) throws IOException {
		return new WordDocument(new Data(file));
	}

	static byte[] write(PsionDocument doc) throws IOException {
		Data d = new Data();
		doc.toData(d);
		return bytes(d);
	}

	private static String export(jpl2.convert.docexport.SimpleDocExporter exporter, PsionDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.exportDocument(doc, out);
		return out.toString("Cp1252");
	}

	@Test
	public void opensWordFile() throws IOException {
		WordDocument doc = read(file(DocType.WORD, sections()));
		assertEquals("Heading\nBold red under\u0007big\nitem\n", doc.getText());
		ParagraphElement[] paras = doc.getTextLayoutSection().getParagraphs();
		assertEquals(1, paras[0].getParagraphType().getParagraphLayout().getHorizontalAlignment());
		assertEquals(255, paras[0].getWordStyleID());
		assertEquals("Heading 1", doc.getWordStylesSection().findStyle(255).getName());
		assertEquals(3, paras[1].getParagraphLayout().getHorizontalAlignment());
		InlineElement[] runs = paras[1].getInlineElements();
		assertEquals(Boolean.TRUE, runs[0].getCharacterLayout().getBold());
		assertEquals("red", runs[1].getText());
		assertEquals(Color.RED, runs[1].getCharacterLayout().getColor());
		assertEquals(14, runs[3].getCharacterLayout().getTextSize());
		assertEquals(0x95, paras[2].getParagraphType().getParagraphLayout().getBulletChar());
		assertEquals("Title\n", doc.getPageLayoutSection().getHeader().getText());

		BufferedImage img = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		doc.preview(img);
		assertEquals(0xFFFFFF, img.getRGB(299, 99) & 0xFFFFFF);
		boolean red = false;
		for (int i = 0; i < 300 * 100 && !red; i++) {
			Color c = new Color(img.getRGB(i % 300, i / 300));
			red = c.getRed() > 200 && c.getGreen() < 100;
		}
		assertTrue(red);
	}

	@Test
	public void exportsHtml() throws IOException {
		String html = export(new HTMLExporter(), read(file(DocType.WORD, sections())));
		for (String s : new String[] { "font-weight: bold", "font-style: italic", "text-decoration: underline",
				"font-size: 14pt", "color: #ff0000", "text-align: center", "text-align: justify",
				"<ul>", "<li>item", "<BR>big", "<title>Title" }) {
			assertTrue(s, html.contains(s));
		}
	}

	@Test
	public void exportsRtf() throws IOException {
		String rtf = export(new RTFExporter(), read(file(DocType.WORD, sections())));
		for (String s : new String[] { "\\b ", "\\b0", "\\i", "\\ul", "\\fs28", "\\red255\\green0\\blue0", "\\cf1", "\\qc", "\\qj",
				"\\par" }) {
			assertTrue(s, rtf.contains(s));
		}
	}

	@Test
	public void exportsTextAndXml() throws IOException {
		WordDocument doc = read(file(DocType.WORD, sections()));
		assertEquals(doc.getText(), export(new TextExporter(), doc));

		String xml = export(new XMLExporter(), doc);
		WordDocument back = (WordDocument) new XMLImporter().importDocument(new ByteArrayInputStream(xml.getBytes("Cp1252")));
		assertEquals(doc.getText(), back.getText());
		InlineElement red = back.getTextLayoutSection().getParagraphs()[1].getInlineElements()[1];
		assertEquals("red", red.getText());
		assertEquals(Color.RED, red.getCharacterLayout().getColor());
		assertEquals(doc.getText(), read(write(back)).getText());
	}

	@Test
	public void styleNameIsEscapedAlikeInRuleAndClass() throws IOException {
		WordDocument doc = read(file(DocType.WORD, sections()));
		doc.getWordStylesSection().findStyle(255).setName("Q&A 1");
		String html = export(new HTMLExporter(), doc);
		assertTrue(html, html.contains(".Q\\26 A_1 { ") && html.contains("class=\"Q&amp;A_1\""));
	}

	@Test
	public void xmlImportRefusesOtherClasses() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder e = new XMLEncoder(out)) {
			e.writeObject(new Point(1, 2));
		}
		try {
			new XMLImporter().importDocument(new ByteArrayInputStream(out.toByteArray()));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("java.awt.Point"));
		}
	}

	/** Two paragraphs, each with a sketch 10 twips wide: below one pixel. */
	@Test
	public void sketchesAreNumberedAcrossParagraphsAndTinyOnesPreview() throws IOException {
		WordDocument doc = new WordDocument("\u000Ea\n\u000Eb\n");
		TextLayoutSection layout = new TextLayoutSection();
		ParagraphElement[] paras = new ParagraphElement[2];
		InlineElement[] inlines = new InlineElement[2];
		for (int i = 0; i < 2; i++) {
			EmbeddedDocument sketch = new EmbeddedDocument();
			sketch.setSections(new Section[] { new SketchSection(new PaintDataSection(8, 8), 8, 8) });
			inlines[i] = new InlineElement();
			inlines[i].setNumberOfCharacters(3);
			inlines[i].setEmbeddedObject(new EmbeddedObjectSection());
			inlines[i].getEmbeddedObject().setDocument(sketch);
			inlines[i].setEmbeddedObjectWidth(10);
			inlines[i].setEmbeddedObjectHeight(1440);
			paras[i] = new ParagraphElement();
			paras[i].setNumberOfCharacters(3);
			paras[i].setNumberOfInlineElements(1);
		}
		layout.setParagraphs(paras);
		layout.setInlineElements(inlines);
		layout.setTextSection(doc.getTextSection());
		doc.setSections(new Section[] { layout });
		String html = export(new HTMLExporter(), doc);
		assertTrue(html, html.contains("image0.png") && html.contains("image1.png"));
		doc.preview(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB));
	}

	@Test
	public void paragraphWhoseLayoutFailsKeepsItsText() throws BadLocationException {
		DefaultStyledDocument styled = new DefaultStyledDocument();
		styled.insertString(0, "a\nb\n", null);
		SimpleAttributeSet size = new SimpleAttributeSet();
		size.addAttribute(StyleConstants.FontSize, 10.5f);
		styled.setCharacterAttributes(2, 2, size, false);
		assertEquals("b\n", new WordDocument(styled).getTextLayoutSection().getParagraphs()[1].getText());
	}

	@Test
	public void minimalHtmlWritesParagraphWithoutStyle() throws Exception {
		DefaultStyledDocument styled = new DefaultStyledDocument();
		styled.insertString(0, "plain\n", null);
		styled.setLogicalStyle(0, null);
		StringWriter out = new StringWriter();
		new JPLMinimalHTMLWriter(out, styled).write();
		assertTrue(out.toString(), out.toString().contains("plain"));
	}

	@Test
	public void importsTextHtmlAndRtf() throws IOException {
		WordDocument txt = (WordDocument) new TextImporter().importDocument(new ByteArrayInputStream("one\r\ntwo".getBytes()));
		assertNull(txt.getTextLayoutSection());
		assertEquals("one\ntwo\n", read(write(txt)).getText());

		String html = "<html><body><p align=center>Centre</p><p>a <b>bold</b> b</p></body></html>";
		String rtf = "{\\rtf1\\ansi Centre\\par a \\b bold\\b0  b\\par}";
		for (PsionDocument imported : new PsionDocument[] {
				new HTMLImporter().importDocument(new ByteArrayInputStream(html.getBytes())),
				new RTFImporter().importDocument(new ByteArrayInputStream(rtf.getBytes())) }) {
			WordDocument doc = read(write(imported));
			assertTrue(doc.getText(), doc.getText().endsWith("Centre\na bold b\n"));
			ParagraphElement[] paras = doc.getTextLayoutSection().getParagraphs();
			InlineElement bold = paras[paras.length - 1].getInlineElements()[1];
			assertEquals("bold", bold.getText());
			assertEquals(Boolean.TRUE, bold.getCharacterLayout().getBold());
		}
	}

	@Test
	public void writesSectionsInTheEpocLayout() throws IOException {
		byte[][] sections = sections();
		Data out = new Data(write(read(file(DocType.WORD, sections))));
		out.setOffset(16);
		out.setOffset(out.readInt());
		int n = out.readUnsignedByte() / 2;
		assertEquals(IDS.length, n);
		for (int i = 0; i < n; i++) {
			int id = out.readInt();
			int offset = out.readInt();
			int k = 0;
			while (IDS[k] != id) {
				k++;
			}
			byte[] written = Arrays.copyOfRange(out.getBuffer(), offset, offset + sections[k].length);
			assertArrayEquals(Integer.toHexString(id), sections[k], written);
		}
	}

	@Test
	public void rejectsOtherDocumentTypes() throws IOException {
		byte[] sheet = file(DocType.SHEET, sections());
		try {
			read(sheet);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith(Resources.translate("@res:exception:DocTypes_don't_match")));
		}
	}
}
