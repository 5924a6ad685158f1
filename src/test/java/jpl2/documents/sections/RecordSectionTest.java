/*
 * Tests for Record sound files: a hand-laid Record file holding A-law or IMA ADPCM sound is read
 * and exported through every registered SoundExporter, a stereo WAV is imported and saved, and a
 * sound survives an XML round trip. Generated sine tones go in, and whatever comes out is
 * converted by AudioSystem to 8 kHz 16-bit mono for comparison.
 */
package jpl2.documents.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

import jpl2.common.Data;
import jpl2.convert.DocImportExportManager;
import jpl2.convert.docexport.DocExporter;
import jpl2.convert.docexport.SoundExporter;
import jpl2.convert.docexport.XMLExporter;
import jpl2.convert.docimport.DefaultDocImporter;
import jpl2.convert.docimport.SoundImporter;
import jpl2.convert.docimport.XMLImporter;
import jpl2.documents.DocType;
import jpl2.documents.RecordDocument;

public class RecordSectionTest {
	/**
	 * Format in which every comparison is made: signed, little-endian, one channel.
	 */
	private static final AudioFormat PCM8K = new AudioFormat(8000, 16, 1, true, false);

	/**
	 * Runs before every test, so registration happens again for each one.
	 */
	@Before
	public void setUp() {
		DocType.registerDefaultClasses();
	}

	/** A 440 Hz tone of the given rate and channels, 16-bit signed little-endian. */
	private static short[] tone(float rate, int frames) {
		short[] s = new short[frames];
		for (int i = 0; i < frames; i++)
			s[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / rate));
		return s;
	}

	private static byte[] toBytes(short[] s, int channels) {
		byte[] b = new byte[s.length * 2 * channels];
		for (int i = 0, j = 0; i < s.length; i++)
			for (int c = 0; c < channels; c++) {
				// The low byte goes first, and each sample is copied to every channel: 0x1234
				// becomes 34 12.
				b[j++] = (byte) s[i];
				b[j++] = (byte) (s[i] >> 8);
			}
		return b;
	}

	private static short[] samples(AudioInputStream in) throws IOException {
		// Converts from any format AudioSystem can read into PCM8K before the bytes are joined
		// back into samples.
		byte[] b = AudioSystem.getAudioInputStream(PCM8K, in).readAllBytes();
		short[] s = new short[b.length / 2];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
		return s;
	}

	/** A Record file with only a sound section, laid out by hand. */
	private static Data recordFile(int encoding, int samples, byte[] sound) {
		Data d = new Data();
		d.writeInt(0x10000037);
		d.writeInt(0x1000006d);
		d.writeInt(0x1000007e);
		d.writeInt(0x5508accf);
		// Offset of the section table: five ints put it at 20 = 0x14.
		d.writeInt(0x14);
		d.writeByte(2);
		d.writeInt(RecordSection.ID);
		// The section starts at 0x1d = 29: the table at 20 holds a count byte and two ints, 1 + 4
		// + 4 = 9 bytes.
		d.writeInt(0x1d);
		d.writeInt(samples);
		d.writeInt(encoding);
		d.writeShort(0);
		d.writeByte(3);
		d.writeByte(0);
		d.writeInt(0);
		d.writeInt(sound.length);
		d.write(sound);
		d.reset();
		return d;
	}

	@Test
	public void exportsALawRecordAsEveryAudioFileType() throws Exception {
		short[] tone = tone(8000, 800);
		byte[] alaw = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ALAW,
				new AudioInputStream(new ByteArrayInputStream(toBytes(tone, 1)), PCM8K, tone.length)).readAllBytes();
		RecordDocument doc = new RecordDocument(recordFile(0, alaw.length, alaw));

		int exporters = 0;
		for (DocExporter exporter : DocImportExportManager.getInstance().getExporters(DocType.RECORD)) {
			if (!(exporter instanceof SoundExporter))
				continue;
			exporters++;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((SoundExporter) exporter).exportDocument(doc, out);
			AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(out.toByteArray()));
			short[] back = samples(in);
			assertEquals(exporter.getHumanPresentableDocumentName(), tone.length, back.length);
			for (int i = 0; i < tone.length; i++)
				assertTrue(exporter.getHumanPresentableDocumentName() + " sample " + i,
						Math.abs(back[i] - tone[i]) <= Math.abs(tone[i]) / 16 + 16);
		}
		// The exporter count must equal the number of file types AudioSystem can write.
		assertEquals(AudioSystem.getAudioFileTypes().length, exporters);
	}

	@Test
	public void readsImaAdpcmFramesHighNibbleFirst() throws Exception {
		// Frame 1: 4 samples, nibbles 7 7 F 0; frame 2: 2 samples, nibbles 7 7 (decoder reset).
		byte[] sound = { 0x08, 0x0c, 4, 0, 0, 0, 0x77, (byte) 0xf0, 0x04, 0x0a, 2, 0, 0, 0, 0x77 };
		RecordDocument doc = new RecordDocument(recordFile(0x100001a1, 6, sound));
		RecordSection sec = (RecordSection) doc.findSectionFromID(RecordSection.ID);
		assertEquals(6, sec.getSampleCount());
		short[] s = samples(sec.getAudioInputStream());
		// The second frame's nibbles 7 7 give 11, 41 again, so decoding restarts from the same
		// state for each frame, and 0xf0 yields F before 0.
		assertEquals("[11, 41, -22, -13, 11, 41]", java.util.Arrays.toString(s));
	}

	@Test
	public void importsStereoWavAndSavesRecordOfSameLength() throws Exception {
		AudioFormat cd = new AudioFormat(44100, 16, 2, true, false);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// 22050 frames at 44100 Hz is half a second.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(toBytes(tone(44100, 22050), 2)), cd, 22050),
				AudioFileFormat.Type.WAVE, wav);

		RecordDocument doc = (RecordDocument) new SoundImporter().importDocument(new ByteArrayInputStream(wav.toByteArray()));
		Data d = new Data();
		doc.toData(d);
		d.reset();
		RecordDocument back = (RecordDocument) new DefaultDocImporter()
				.importDocument(new ByteArrayInputStream(d.getBuffer(), 0, d.length()));

		RecordSection sec = (RecordSection) back.findSectionFromID(RecordSection.ID);
		short[] s = samples(sec.getAudioInputStream());
		assertEquals(((RecordSection) doc.findSectionFromID(RecordSection.ID)).getSampleCount(), s.length);
		// Half a second at 8000 Hz is 4000 samples, with 2 either side allowed for resampling.
		assertTrue("samples " + s.length, Math.abs(s.length - 4000) <= 2);
		int peak = 0;
		for (short v : s)
			peak = Math.max(peak, Math.abs(v));
		// The tone's amplitude of 10000 must survive conversion to within the same bound used for
		// A-law.
		assertTrue("peak " + peak, Math.abs(peak - 10000) < 10000 / 16 + 16);
	}

	@Test
	public void xmlExportImportKeepsTheSound() throws Exception {
		RecordDocument doc = new RecordDocument(
				new AudioInputStream(new ByteArrayInputStream(toBytes(tone(8000, 300), 1)), PCM8K, 300));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new XMLExporter().exportDocument(doc, xml);
		RecordDocument back = (RecordDocument) new XMLImporter().importDocument(new ByteArrayInputStream(xml.toByteArray()));

		RecordSection a = (RecordSection) doc.findSectionFromID(RecordSection.ID);
		RecordSection b = (RecordSection) back.findSectionFromID(RecordSection.ID);
		assertEquals(300, b.getSampleCount());
		assertEquals(a.getSoundData(), b.getSoundData());
		// The XML import must also rebuild the application id section.
		assertTrue(back.getAppIDSection() != null);
	}

	@Test
	public void unreadableSoundFileGivesUnsupportedAudioFileType() throws Exception {
		try {
			// 64 zero bytes match no audio format AudioSystem can read.
			new SoundImporter().importDocument(new ByteArrayInputStream(new byte[64]));
			fail();
		} catch (IOException e) {
			assertEquals("Unsupported audio file type", e.getMessage());
		}
	}
}
