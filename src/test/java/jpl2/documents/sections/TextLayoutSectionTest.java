package jpl2.documents.sections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import jpl2.common.Data;
import jpl2.convert.DocWordConverter;
import jpl2.convert.docimport.HTMLImporter;
import jpl2.documents.WordDocument;
import jpl2.documents.sections.TextLayoutSection.InlineElement;
import jpl2.documents.sections.TextLayoutSection.ParagraphElement;
import jpl2.documents.sections.TextLayoutSection.ParagraphType;

public class TextLayoutSectionTest {

	private static TextLayoutSection rewrite(TextLayoutSection layout, TextSection text) throws IOException {
		Data d = new Data();
		layout.toData(d);
		d.reset();
		TextLayoutSection read = new TextLayoutSection(d);
		read.setTextSection(text);
		return read;
	}

	@Test
	public void paragraphTypesAreNumberedInOrder() {
		WordDocument doc = new WordDocument("ab");
		TextLayoutSection layout = new TextLayoutSection();
		doc.setSections(new Section[] { layout });
		DocWordConverter converter = new DocWordConverter();
		ParagraphLayoutList centred = new ParagraphLayoutList();
		centred.setHorizontalAlignment(1);
		ParagraphLayoutList alsoCentred = new ParagraphLayoutList();
		alsoCentred.setHorizontalAlignment(1);

		assertEquals(1, converter.makeParaType(doc, 0, new ParagraphLayoutList(), new CharacterLayoutList()));
		assertEquals(2, converter.makeParaType(doc, 0, centred, new CharacterLayoutList()));
		assertEquals(2, converter.makeParaType(doc, 0, alsoCentred, new CharacterLayoutList()));

		ParagraphElement para = new ParagraphElement();
		para.setNumberOfCharacters(3);
		para.setParagraphTypeID(2);
		para.setParagraphLayout(new ParagraphLayoutList());
		layout.setParagraphs(new ParagraphElement[] { para });
		assertSame(layout.getParagraphTypes()[1], para.getParagraphType());
		assertNull(para.getParagraphLayout());
	}

	@Test
	public void inlineLengthsAddUpToTheParagraph() throws IOException {
		// A Swing import: the text lacks the closing 0x06, the last runs reach past it.
		String html = "<html><body><p>a <b>b</b></p><p>c <i>d</i> e</p></body></html>";
		WordDocument doc = (WordDocument) new HTMLImporter().importDocument(new ByteArrayInputStream(html.getBytes()));
		TextLayoutSection read = rewrite(doc.getTextLayoutSection(), doc.getTextSection());
		int total = 0;
		for (ParagraphElement para : read.getParagraphs()) {
			total += para.getNumberOfCharacters();
			int inline = 0;
			for (InlineElement e : para.getInlineElements()) {
				inline += e.getNumberOfCharacters();
			}
			assertEquals(para.getInlineElements().length == 0 ? 0 : para.getNumberOfCharacters(), inline);
		}
		assertEquals(doc.getTextSection().psionText().length(), total);

		// A file holds 255 types: a paragraph of a later type gets its layouts and two inlines.
		ParagraphType[] types = new ParagraphType[256];
		for (int i = 0; i < types.length; i++) {
			types[i] = new ParagraphType();
			types[i].setType(i + 1);
		}
		types[255].getCharacterLayout().setBold(Boolean.TRUE);
		TextLayoutSection layout = new TextLayoutSection();
		layout.setParagraphTypes(types);
		ParagraphElement para = new ParagraphElement();
		para.setNumberOfCharacters(3);
		para.setParagraphTypeID(256);
		layout.setParagraphs(new ParagraphElement[] { para });
		read = rewrite(layout, new TextSection("ab\n"));
		assertEquals(255, read.getParagraphTypes().length);
		InlineElement[] inlines = read.getParagraphs()[0].getInlineElements();
		assertEquals("a", inlines[0].getText());
		assertEquals("b\n", inlines[1].getText());
		assertEquals(Boolean.TRUE, inlines[1].getCharacterLayout().getBold());
	}

	@Test
	public void textKeepsControlCodes() throws IOException {
		TextSection text = new TextSection("a\nb\u0007c\u0008");
		assertEquals("a\nb\u0007c\u0008", text.getText());
		Data d = new Data();
		text.toData(d);
		assertArrayEquals(new byte[] { 7 << 1, 'a', 6, 'b', 7, 'c', 8, 6 }, Arrays.copyOf(d.getBuffer(), 8));
		d.reset();
		assertEquals("a\nb\u0007c\u0008\n", new TextSection(d).getText());
	}
}
