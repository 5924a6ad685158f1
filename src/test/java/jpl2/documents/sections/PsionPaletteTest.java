package jpl2.documents.sections;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PsionPaletteTest {

	@Test
	public void layoutAndNearestEntry() {
		// index -> colour: lower cube, the 40 extras (grey 55, red 11, blue 88, grey AA), upper cube
		int[][] entries = { { 0x00, 0x000000 }, { 0x6B, 0xFFFF66 }, { 0x6F, 0x555555 }, { 0x71, 0x110000 },
				{ 0x80, 0x000088 }, { 0x90, 0xAAAAAA }, { 0x94, 0x000099 }, { 0xFF, 0xFFFFFF } };
		for (int[] entry : entries)
			assertEquals(0xFF000000 | entry[1], PsionPalette.getRGB(entry[0]));

		for (int i = 0; i < 256; i++)
			assertEquals(i, PsionPalette.getIndex(PsionPalette.getRGB(i)));
		// Nearest by squared distance, alpha ignored: 80 7F 81 is nearer grey 88 than grey 77
		assertEquals(0x8F, PsionPalette.getIndex(0x00807F81));
	}
}
