/*
 * Holds a sound section: a header of sample count, encoding, repeat count, volume and repeat gap,
 * then the raw sound bytes with their length, read and written in the same order. It can be built
 * from any Java Sound stream, which is converted to 8 kHz 16-bit mono signed PCM and then to
 * A-law. getAudioInputStream hands A-law bytes out as they are, or decodes IMA ADPCM frames to
 * 16-bit little-endian PCM first. The sound bytes pass through the getter and setter as Base64
 * strings.
 */
package jpl2.documents.sections;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jpl2.common.Data;
import jpl2.documents.xml.XMLUtil;

/**
 * The sound section of a Record file: 8 kHz mono sound, stored as A-law or IMA ADPCM.
 */
public class RecordSection implements Section {
	public static final int ID = 0x10000052;

	private static final int ALAW = 0;
	private static final int IMA_ADPCM = 0x100001A1;

	private static final int[] STEPS = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX_CHANGES = { -1, -1, -1, -1, 2, 4, 6, 8 };

	private int encoding = ALAW;
	private int sampleCount = 0;
	private int repeats = 0;
	private int volume = 3;
	private int repeatGap = 0;
	private byte[] soundData = new byte[0];

	public RecordSection() {
	}

	public RecordSection(Data data) throws IOException {
		sampleCount = data.readInt();
		encoding = data.readInt();
		repeats = data.readUnsignedShort();
		volume = data.readUnsignedByte();
		// A byte that is read and ignored; toData writes 0 in its place.
		data.readUnsignedByte();
		repeatGap = data.readInt();
		soundData = new byte[data.readInt()];
		data.readFully(soundData);
	}

	public RecordSection(AudioInputStream in) throws IOException {
		// Converting to signed PCM first lets the resample step and the A-law step work from PCM;
		// AudioSystem throws IllegalArgumentException when it has no converter for a step.
		if (!in.getFormat().getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
			in = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in);
		}
		in = AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, false), in);
		in = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ALAW, in);
		soundData = in.readAllBytes();
		// A-law at 8 bits mono is one byte per sample, so the byte count is the sample count.
		sampleCount = soundData.length;
	}

	public AudioInputStream getAudioInputStream() throws IOException {
		if (encoding == IMA_ADPCM) {
			byte[] pcm = decodeADPCM();
			return new AudioInputStream(new ByteArrayInputStream(pcm),
					new AudioFormat(8000, 16, 1, true, false), pcm.length / 2);
		}
		return new AudioInputStream(new ByteArrayInputStream(soundData),
				new AudioFormat(AudioFormat.Encoding.ALAW, 8000, 8, 1, 1, 8000, false), soundData.length);
	}

	/**
	 * Frames of {X samples, X bytes that follow, L samples, nibbles high first}; each frame
	 * starts the decoder afresh.
	 */
	private byte[] decodeADPCM() throws IOException {
		Data in = new Data(soundData);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (in.length() > 0) {
			int n = in.readExtendedLength();
			// end is the offset after the frame's second length plus that length; the decoder
			// jumps there after each frame, whatever its samples consumed.
			int end = in.readExtendedLength() + in.getOffset();
			in.readInt();
			// Predictor and step index start at 0 in every frame.
			int predictor = 0;
			int index = 0;
			int b = 0;
			for (int i = 0; i < n; i++) {
				int nibble;
				// Two samples per byte, high nibble first; with an odd n the low nibble of the
				// last byte is not used.
				if (i % 2 == 0) {
					b = in.readUnsignedByte();
					nibble = b >> 4;
				} else {
					nibble = b & 0xf;
				}
				int step = STEPS[index];
				// diff is step/8 plus step, step/2 and step/4 for bits 2, 1 and 0, and bit 3 gives
				// the sign, e.g. index 0 (step 7) and nibble 5 give 0+7+1 = 8, so the predictor
				// rises by 8 and the index moves by 4 to 4.
				int diff = step >> 3;
				if ((nibble & 4) != 0) diff += step;
				if ((nibble & 2) != 0) diff += step >> 1;
				if ((nibble & 1) != 0) diff += step >> 2;
				predictor += ((nibble & 8) != 0) ? -diff : diff;
				// Clamped so each sample fits the 16-bit output.
				predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
				index = Math.max(0, Math.min(STEPS.length - 1, index + INDEX_CHANGES[nibble & 7]));
				// Low byte first, matching the little-endian format built in getAudioInputStream.
				out.write(predictor);
				out.write(predictor >> 8);
			}
			in.setOffset(end);
		}
		return out.toByteArray();
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		data.writeInt(sampleCount);
		data.writeInt(encoding);
		data.writeShort(repeats);
		data.writeByte(volume);
		data.writeByte(0);
		data.writeInt(repeatGap);
		data.writeInt(soundData.length);
		data.write(soundData);
	}

	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(int encoding) {
		this.encoding = encoding;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public int getRepeats() {
		return repeats;
	}

	public void setRepeats(int repeats) {
		this.repeats = repeats;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getRepeatGap() {
		return repeatGap;
	}

	public void setRepeatGap(int repeatGap) {
		this.repeatGap = repeatGap;
	}

	public String getSoundData() {
		return XMLUtil.toBase64(soundData);
	}

	public void setSoundData(String soundData) {
		this.soundData = XMLUtil.fromBase64(soundData);
	}
}
