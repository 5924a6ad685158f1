/*
 * Tests for Sketch pictures, built as raw Sketch, MBM and Word files or as images, then opened
 * through DefaultDocImporter and checked pixel by pixel against expected images. The tests cover
 * previews, saving a file and reading it back, GIF, PNG, JPEG and XML export, PNG and JPEG import,
 * and a Sketch embedded in a Word file. The section table written at the end of each hand-built
 * file holds a byte equal to twice its number of entries, then id/offset pairs. The file's start
 * is then patched at offset 16 to point at that table.
 */
package jpl2.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.BeforeClass;
import org.junit.Test;

import jpl2.common.Data;
import jpl2.convert.docexport.GIFExporter;
import jpl2.convert.docexport.ImageExporter;
import jpl2.convert.docexport.SimpleDocExporter;
import jpl2.convert.docexport.XMLExporter;
import jpl2.convert.docimport.DefaultDocImporter;
import jpl2.convert.docimport.ImageImporter;
import jpl2.convert.docimport.XMLImporter;
import jpl2.documents.sections.PaintDataSection;
import jpl2.documents.sections.Section;
import jpl2.documents.sections.SketchSection;

/**
 * The Sketch jobs: open and preview, export, import and save, and the pictures of an MBM file.
 */
public class SketchDocumentTest {

	@BeforeClass
	public static void register() {
		DocType.registerDefaultClasses();
	}

	/** Rectangles in the given colours, each 16 pixels wide, on a 16-pixel grid (JPEG blocks). */
	private static BufferedImage picture(int... colours) {
		BufferedImage image = new BufferedImage(16 * colours.length, 32, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		for (int i = 0; i < colours.length; i++) {
			g.setColor(new Color(colours[i]));
			g.fillRect(16 * i, 0, 16, 16);
		}
		g.setColor(Color.white);
		g.fillRect(0, 16, image.getWidth(), 16);
		g.dispose();
		return image;
	}

	private static void assertSamePicture(BufferedImage expected, BufferedImage actual, int tolerance) {
		assertSamePicture(expected, actual, tolerance, 0);
	}

	/** Pixels nearer than margin to a rectangle's edge are skipped (JPEG blurs colour edges). */
	private static void assertSamePicture(BufferedImage expected, BufferedImage actual, int tolerance, int margin) {
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++) {
				// Skips pixels within margin of the 16-pixel grid lines; with margin 4, x = 3
				// gives min(3, 12) = 3 < 4 and is skipped, while x = 4 is kept.
				if (Math.min(x % 16, 15 - x % 16) < margin || Math.min(y % 16, 15 - y % 16) < margin)
					continue;
				// Shifts 0, 8 and 16 compare blue, green and red on their own, so alpha never
				// takes part.
				for (int shift = 0; shift < 24; shift += 8) {
					int e = expected.getRGB(x, y) >> shift & 0xFF, a = actual.getRGB(x, y) >> shift & 0xFF;
					assertTrue("pixel " + x + "," + y + ": " + Integer.toHexString(actual.getRGB(x, y)),
							Math.abs(e - a) <= tolerance);
				}
			}
	}

	private static PsionDocument open(byte[] file) throws IOException {
		return new DefaultDocImporter().importDocument(new ByteArrayInputStream(file));
	}

	private static byte[] bytes(Data data) {
		data.reset();
		// The array is sized to length() so the importer sees only the bytes written, not the rest
		// of the buffer.
		byte[] b = new byte[data.length()];
		System.arraycopy(data.getBuffer(), 0, b, 0, b.length);
		return b;
	}

	private static byte[] export(SimpleDocExporter exporter, PsionDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.exportDocument(doc, out);
		return out.toByteArray();
	}

	@Test
	public void opensDeviceSketchPreviewsItAndSavesItBack() throws IOException {
		// A Sketch file as the device lays it out: 8x4 pixels of 2-bit greys (row y is grey y, each
		// row padded to 16 pixels) shown at (3, 2) on a 20x10 display, magnification 500/1000
		Data d = new Data();
		DocType.SKETCH.toData(d);
		// Placeholder at offset 16 for the section table's offset, overwritten at 359–360 once the
		// table's position is known.
		d.writeInt(0);
		int sketch = d.getOffset();
		for (int w : new int[] { 20, 10, 3, 2, 0, 0, 0, 0, 0 })
			d.writeShort(w);
		for (int l : new int[] { 48, 40, 8, 4, 0, 0, 2, 0, 0, 1 })
			d.writeInt(l);
		// Each data byte repeats one 2-bit value in all four pixel slots (0x55 is 01 four times),
		// so every pixel in row y has the same grey.
		d.write(new byte[] { 3, 0x00, 3, 0x55, 3, (byte) 0xAA, 3, (byte) 0xFF });
		d.writeShort(500);
		d.writeShort(1000);
		d.write(new byte[16]);
		int appId = d.getOffset();
		d.writeInt(DocType.SKETCH.getUid3());
		d.writeSpecialString("Paint.app");
		int table = d.getOffset();
		// 4 means two id/offset pairs: one for the sketch section, one for the application id
		// written at appId.
		d.writeByte(4);
		d.writeInt(0x1000007D);
		d.writeInt(sketch);
		d.writeInt(0x10000089);
		d.writeInt(appId);
		d.setOffset(16);
		d.writeInt(table);

		SketchDocument doc = (SketchDocument) open(bytes(d));
		BufferedImage preview = new BufferedImage(30, 15, BufferedImage.TYPE_INT_RGB);
		doc.preview(preview);
		// Outside the 20x10 display the image keeps the zero fill of TYPE_INT_RGB, which is black;
		// grey y is 0x555555 * y, so rows 2–5 run black, 0x555555, 0xAAAAAA, white, 8 pixels wide
		// from x = 3.
		BufferedImage expected = new BufferedImage(30, 15, BufferedImage.TYPE_INT_RGB);
		Graphics g = expected.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 20, 10);
		for (int y = 0; y < 4; y++) {
			g.setColor(new Color(0x555555 * y));
			g.fillRect(3, 2 + y, 8, 1);
		}
		g.dispose();
		assertSamePicture(expected, preview, 0);

		// Saving and reopening must keep both the pixels and the magnification read from the file.
		Data saved = new Data();
		doc.toData(saved);
		SketchDocument reread = (SketchDocument) open(bytes(saved));
		assertSamePicture(doc.getImage(), reread.getImage(), 0);
		assertEquals(500, reread.getSketchSection().getMagnificationX());
	}

	@Test
	public void exportsGifPngJpegAndXml() throws IOException {
		BufferedImage picture = picture(0xFF0000, 0x0000FF, 0x33CC66, 0x555555, 0x000000);
		SketchDocument doc = new SketchDocument(picture);

		assertSamePicture(picture, ImageIO.read(new ByteArrayInputStream(export(new GIFExporter(), doc))), 0);
		assertSamePicture(picture,
				ImageIO.read(new ByteArrayInputStream(export(new ImageExporter("png", "PNG"), doc))), 0);
		// JPEG is lossy, so each channel may differ by 8, and pixels within 4 of a block edge are
		// not compared.
		assertSamePicture(picture,
				ImageIO.read(new ByteArrayInputStream(export(new ImageExporter("jpg", "JPEG"), doc))), 8, 4);

		byte[] xml = export(new XMLExporter(), doc);
		SketchDocument fromXml = (SketchDocument) new XMLImporter().importDocument(new ByteArrayInputStream(xml));
		assertSamePicture(picture, fromXml.getImage(), 0);
	}

	@Test
	public void importsPngAndJpegAndSavesAsSketch() throws IOException {
		// Colours off the palette, and a grey; the nearest entries lie within 0x19 a channel
		BufferedImage picture = picture(0xE01010, 0x2080D0, 0x40B060, 0x808080, 0x101010);
		for (String format : new String[] { "png", "jpg" }) {
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			ImageIO.write(picture, format, file);
			PsionDocument imported = new ImageImporter().importDocument(new ByteArrayInputStream(file.toByteArray()));

			Data saved = new Data();
			imported.toData(saved);
			SketchDocument sketch = (SketchDocument) open(bytes(saved));
			// Saving as Sketch maps colours to palette entries up to 0x19 away per channel; 0x1C
			// leaves 3 more for JPEG error, and JPEG also skips block edges.
			assertSamePicture(picture, sketch.getImage(), 0x1C, format.equals("jpg") ? 4 : 0);
		}

		// Input that is not a picture gives null, not an exception.
		assertNull(new ImageImporter().importDocument(new ByteArrayInputStream("not a picture".getBytes())));
	}

	@Test
	public void opensMbmFirstPictureAndExportsItAsGif() throws IOException {
		// An MBM file: 8-bit paint data at 0x14, the jump table (one picture) at the end
		Data d = new Data();
		DocType.MBM.toData(d);
		d.writeInt(0);
		// A 2x2 picture at offset 20, just after the 16-byte header and the 4-byte placeholder;
		// the table at 424–426 lists one picture at 0x14.
		PaintDataSection.write(2, 2, new byte[] { 0x00, (byte) 0xFF, 0x6F, (byte) 0x90 }, d);
		int table = d.getOffset();
		d.writeInt(1);
		d.writeInt(0x14);
		d.setOffset(16);
		d.writeInt(table);

		MBMDocument doc = (MBMDocument) open(bytes(d));
		BufferedImage image = (BufferedImage) doc.getImages()[0];
		// Palette lookups: 0x00 is black, 0xFF white, 0x6F grey 55 and 0x90 grey AA, read in row
		// order, so i = 2 is pixel (0, 1).
		int[] expected = { 0xFF000000, 0xFFFFFFFF, 0xFF555555, 0xFFAAAAAA };
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], image.getRGB(i % 2, i / 2));

		// read as browsers read it: ImageIO misplaces the rows of so small an interlaced GIF
		Image gif = new ImageIcon(export(new GIFExporter(), doc)).getImage();
		// ImageIcon finishes loading before it returns, so the width and height are known here.
		BufferedImage read = new BufferedImage(gif.getWidth(null), gif.getHeight(null), BufferedImage.TYPE_INT_RGB);
		read.getGraphics().drawImage(gif, 0, 0, null);
		assertSamePicture(image, read, 0);
	}

	@Test
	public void previewsSketchEmbeddedInWord() throws IOException {
		// A Word file whose text is an object: its inline points at an object whose embedded store
		// holds a Sketch (a green square beside a blue one on a 32x16 display)
		EmbeddedDocument store = new EmbeddedDocument();
		store.setSections(new Section[] {
				new SketchSection(new PaintDataSection(picture(0x33CC66, 0x0000FF)), 32, 16) });
		Data embedded = new Data();
		store.toData(embedded);

		byte[][] sections = WordDocumentTest.sections();
		Data text = new Data();
		text.writeSpecialLength(2);
		// 0x0E stands for the embedded object and 0x06 ends the paragraph, as in the Word test
		// text.
		text.write(new byte[] { 0x0E, 0x06 });
		sections[4] = bytes(text);
		// The file starts with 16 header bytes and a 4-byte placeholder, and sections are written
		// in order, so section 5 starts after 20 bytes plus the lengths of sections 0–4.
		int layoutStart = 20;
		for (int i = 0; i < 5; i++)
			layoutStart += sections[i].length;
		Data layout = new Data();
		layout.writeShort(1);
		layout.writeByte(0);
		for (int v : new int[] { 1, 2 })
			layout.writeInt(v);
		layout.writeByte(0);
		layout.writeInt(0);
		layout.writeByte(0);
		layout.writeInt(1);
		layout.writeInt(1);
		layout.writeByte(1);
		// The six ints at 473 take 24 bytes, so object is the offset just past them, where the
		// byte at 475 begins.
		int object = layoutStart + layout.getOffset() + 24;
		for (int v : new int[] { 2, 0, 0x10000051, object, 1440, 720 })
			layout.writeInt(v);
		layout.writeByte(2);
		layout.writeInt(0x10000144);
		// The count byte and two ints take 1 + 4 + 4 = 9 bytes, so object + 9 is where the
		// embedded store written at 478 starts.
		layout.writeInt(object + 9);
		layout.write(bytes(embedded));
		sections[5] = bytes(layout);

		PsionDocument doc = open(WordDocumentTest.file(DocType.WORD, sections));
		BufferedImage preview = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
		doc.preview(preview);
		int green = 0;
		for (int y = 0; y < 320; y++)
			for (int x = 0; x < 480; x++)
				if ((preview.getRGB(x, y) & 0xFFFFFF) == 0x33CC66)
					green++;
		// Exactly 256 pixels of the exact green match the 16x16 green block, with no blending at
		// its edges.
		assertEquals(16 * 16, green);
	}
}
