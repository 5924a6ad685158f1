package jpl2.documents.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import jpl2.common.Data;
import jpl2.convert.docexport.CSVExporter;
import jpl2.convert.docexport.HTMLExporter;
import jpl2.convert.docexport.XMLExporter;
import jpl2.convert.docimport.CSVImporter;
import jpl2.convert.docimport.XMLImporter;
import jpl2.documents.DocType;
import jpl2.documents.EmbeddedDocument;
import jpl2.documents.PsionDocument;
import jpl2.documents.SheetDocument;
import jpl2.documents.WordDocument;
import jpl2.documents.sections.TextLayoutSection.InlineElement;
import jpl2.documents.sections.TextLayoutSection.ParagraphElement;

public class WorkbookSectionTest {

	@BeforeClass
	public static void register() {
		DocType.registerDefaultClasses();
	}

	/** Writes the hex bytes and returns the offset they start at. */
	private static int at(Data d, String hex) {
		int offset = d.getOffset();
		hex = hex.replace(" ", "");
		for (int i = 0; i < hex.length(); i += 2) {
			d.writeByte(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return offset;
	}

	/**
	 * A Sheet file laid out as the device does (sub-structures first, section table last): two
	 * worksheets, the first with an integer, a float, a text, a boolean (with layout and formula
	 * index), a blank cell with layout and an error at column 5, row 3.
	 */
	private static Data sheetFile() throws IOException {
		Data d = new Data();
		DocType.SHEET.toData(d);
		d.skipBytes(4);
		int appId = at(d, "88000010 26 53686565742E617070");
		int info = at(d, "020003");
		int formulas = at(d, "0200");
		int variables = at(d, "0200");
		int name = at(d, "02 1A 4D79426F6F6B");
		int lines = at(d, "0200");
		int cells1 = at(d, "0200 0C"
				+ "000000 20 2A000000"
				+ "040000 80 000000000000F83F"
				+ "080000 A0 0E 612C62"
				+ "000400 58 01 0207 02000000 0602 02000000 1E01 020004 00"
				+ "040400 10 0204 020004"
				+ "140C00 60 0200");
		int cells2 = at(d, "0200 02 040000 A0 06 78");
		int sheet1 = at(d, "0401 0207 02000000 0602 02000000 1E01 020004");
		for (int offset : new int[] { lines, lines, cells1, 0, 0 }) d.writeInt(offset);
		int sheet2 = at(d, "0401 0200");
		for (int offset : new int[] { lines, lines, cells2, 0, 0 }) d.writeInt(offset);
		int list = at(d, "02 04 00");
		d.writeInt(sheet1);
		d.writeByte(1);
		d.writeInt(sheet2);
		int book = at(d, "04");
		for (int offset : new int[] { info, formulas, list, variables, name }) d.writeInt(offset);
		int table = at(d, "04");
		for (int v : new int[] { AppIDSection.ID, appId, WorkbookSection.ID, book }) d.writeInt(v);
		d.setOffset(0x10);
		d.writeInt(table);
		d.reset();
		return d;
	}

	/** Each cell as "row,column=Type:value", worksheet by worksheet. */
	private static String describe(SheetDocument doc) {
		StringBuilder s = new StringBuilder(doc.getWorkbookSection().getName());
		for (Worksheet sheet : doc.getWorkbookSection().getWorksheets()) {
			s.append(" |");
			for (Cell cell : sheet.getCells()) {
				s.append(" ").append(cell.getRow()).append(",").append(cell.getColumn()).append("=")
						.append(cell.getValue().getClass().getSimpleName()).append(":")
						.append(cell.getValue());
			}
		}
		return s.toString();
	}

	private static String csv(SheetDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CSVExporter().exportDocument(doc, out);
		return out.toString();
	}

	private static SheetDocument saveAndOpen(SheetDocument doc) throws IOException {
		Data d = new Data();
		doc.toData(d);
		d.reset();
		return new SheetDocument(d);
	}

	/** Previews the document on white and counts the non-white pixels inside the first table cell. */
	private static int inkInFirstCell(PsionDocument doc) {
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 100);
		doc.preview(img);
		int ink = 0;
		for (int x = 0; x < 30; x++) {
			for (int y = 0; y < 14; y++) {
				if (img.getRGB(x, y) != 0xFFFFFFFF) ink++;
			}
		}
		return ink;
	}

	@Test
	public void opensSheetFileAndPreviews() throws IOException {
		SheetDocument doc = new SheetDocument(sheetFile());
		assertEquals("MyBook | 0,0=Integer:42 0,1=Double:1.5 0,2=String:a,b 1,0=Boolean:true"
				+ " 1,1=String: 3,5=String:#DIV/0! | 0,1=String:x", describe(doc));
		assertEquals(new java.awt.Dimension(6, 4), doc.getWorkbookSection().getWorksheets()[0].calculateSize());

		assertTrue("cell (0,0) shows its value", inkInFirstCell(doc) > 0);
	}

	@Test
	public void exportsEveryWorksheetAsCsv() throws IOException {
		assertEquals("42,1.5,\"a,b\",,,\ntrue,,,,,\n,,,,,\n,,,,,#DIV/0!\n\n,x\n\n",
				csv(new SheetDocument(sheetFile())));
	}

	@Test
	public void xmlExportImportsAndSavesWithEveryType() throws IOException {
		SheetDocument doc = new SheetDocument(sheetFile());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLExporter().exportDocument(doc, out);
		SheetDocument back = (SheetDocument) new XMLImporter()
				.importDocument(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(describe(doc), describe(saveAndOpen(back)));
	}

	@Test
	public void csvImportSavesAsSheetThatReadsBack() throws IOException {
		String text = "a,\"b,c\",\"say \"\"hi\"\"\"\r\n,\"two\nlines\"\n\n,,z\n";
		SheetDocument doc = (SheetDocument) new CSVImporter()
				.importDocument(new ByteArrayInputStream(text.getBytes()));
		assertEquals("a,\"b,c\",\"say \\\"hi\\\"\"\n,\"two\nlines\",\n,,\n,,z\n\n", csv(saveAndOpen(doc)));
	}

	@Test
	public void csvTextAfterClosingQuoteReportsItsLine() throws IOException {
		try {
			new CSVImporter().importDocument(new ByteArrayInputStream("a\n\"b\"c,d\n".getBytes()));
			fail();
		} catch (RuntimeException e) {
			assertEquals("CSV Parse error (ws): line 2", e.getMessage());
		}
	}

	@Test
	public void csvQuotedLastFieldNeedsNoLineBreak() throws IOException {
		SheetDocument doc = (SheetDocument) new CSVImporter().importDocument(new ByteArrayInputStream("a,\"b\"".getBytes()));
		assertEquals("a,b\n\n", csv(doc));
	}

	@Test
	public void sheetEmbeddedInWordPreviews() throws IOException {
		EmbeddedDocument sheet = new EmbeddedDocument();
		sheet.setSections(new Section[] { new SheetDocument(sheetFile()).getWorkbookSection() });
		EmbeddedObjectSection object = new EmbeddedObjectSection();
		object.setDocument(sheet);
		InlineElement text = new InlineElement();
		text.setNumberOfCharacters(1);
		InlineElement inline = new InlineElement();
		inline.setNumberOfCharacters(2);
		inline.setEmbeddedObject(object);
		ParagraphElement para = new ParagraphElement();
		para.setNumberOfCharacters(3);
		para.setNumberOfInlineElements(2);
		TextLayoutSection layout = new TextLayoutSection();
		layout.setParagraphs(new ParagraphElement[] { para });
		layout.setInlineElements(new InlineElement[] { text, inline });
		WordDocument word = new WordDocument("x\u000E");
		layout.setTextSection(word.getTextSection());
		word.setSections(new Section[] { layout });
		Data d = new Data();
		word.toData(d);
		d.reset();

		WordDocument back = new WordDocument(d);
		EmbeddedDocument embedded = back.getTextLayoutSection().getInlineElements()[1].getEmbeddedObject()
				.getDocument();
		assertTrue("cell (0,0) shows its value", inkInFirstCell(embedded) > 0);
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		new HTMLExporter().exportDocument(back, html);
		assertTrue(html.toString().contains("<tr><td>42</td><td>1.5</td><td>a,b</td><td></td><td></td><td></td></tr>"));
	}
}
