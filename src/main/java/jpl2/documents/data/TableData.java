package jpl2.documents.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jpl2.common.Data;
import jpl2.common.PsionDate;

/**
 * The records of one DBMS table: found through the table's token stream, read from its chain of
 * clusters and decoded by the column types of the table definition.
 */
public class TableData {

	private Record[] records = new Record[0];

	/** Bits of the record being read, taken LSB first. */
	private int bits;
	private int bitCount;

	public TableData() {
	}

	/**
	 * The data is at the offset to fall back on when the definition names no token stream.
	 */
	public TableData(Data data, int[] blockOffsets, TableDef def) throws IOException {
		int cluster = data.getOffset();
		int token = def.getTokenId();
		if (token >= 1 && token <= blockOffsets.length && blockOffsets[token - 1] != 0) {
			data.setOffset(blockOffsets[token - 1]);
			data.readMysteryLength();
			cluster = streamOffset(data.readInt(), blockOffsets);
		}

		List<Record> list = new ArrayList<>();
		// A chain cannot hold more clusters than there are streams; this also stops a loop.
		for (int n = 0; cluster != 0 && n < blockOffsets.length; n++) {
			data.setOffset(cluster);
			data.readMysteryLength();
			int next = data.readInt();
			// One bit per record held, one length per set bit.
			int[] lengths = new int[Integer.bitCount(data.readUnsignedShort())];
			for (int i = 0; i < lengths.length; i++) {
				lengths[i] = data.readExtendedLength();
			}
			for (int i = 0; i < lengths.length; i++) {
				int start = data.getOffset();
				list.add(readRecord(data, blockOffsets, def.getFieldDefinitions()));
				data.setOffset(start + lengths[i]);
			}
			cluster = streamOffset(next, blockOffsets);
		}
		records = list.toArray(new Record[0]);
	}

	public Record[] getRecords() {
		return records;
	}

	/** The offset of stream id (1-based), or 0 for none. */
	private static int streamOffset(int id, int[] blockOffsets) {
		if (id < 1 || id > blockOffsets.length) {
			return 0;
		}
		return blockOffsets[id - 1];
	}

	private Record readRecord(Data data, int[] blockOffsets, Field[] defs) throws IOException {
		bitCount = 0;
		Field[] fields = new Field[defs.length];
		for (int i = 0; i < defs.length; i++) {
			Field def = defs[i];
			// A nullable column has a presence bit; an absent value stays a null entry.
			if ((def.attributes & 1) == 0 && !nextBit(data)) {
				continue;
			}
			fields[i] = new Field(def.getName(), def.getType(), def.attributes, def.maxLength);
			fields[i].setValue(readValue(data, blockOffsets, def.getType()));
		}
		return new Record(fields);
	}

	private boolean nextBit(Data data) throws IOException {
		if (bitCount == 0) {
			bits = data.readUnsignedByte();
			bitCount = 8;
		}
		boolean bit = (bits & 1) != 0;
		bits >>= 1;
		bitCount--;
		return bit;
	}

	private Object readValue(Data data, int[] blockOffsets, int type) throws IOException {
		switch (type) {
			case 0: return Boolean.valueOf(nextBit(data));
			case 1: return Integer.valueOf(data.readByte());
			case 2: return Integer.valueOf(data.readUnsignedByte());
			case 3: return Integer.valueOf(data.readShort());
			case 4: return Integer.valueOf(data.readUnsignedShort());
			case 5: return Integer.valueOf(data.readInt());
			case 6: return Long.valueOf(data.readInt() & 0xFFFFFFFFL);
			case 7: return Long.valueOf(data.readLong());
			case 8: return Float.valueOf(Float.intBitsToFloat(data.readInt()));
			case 9: return Double.valueOf(Double.longBitsToDouble(data.readLong()));
			// Microseconds since year 0, device time.
			case 10: return new Date(PsionDate.convertPsionDateToUTC(data.readLong()));
			case 11:
			case 12:
			case 13: return readText(data, data.readUnsignedByte(), type);
			case 14:
			case 15:
			case 16: {
				if (nextBit(data)) {	// inline
					return readText(data, data.readUnsignedByte(), type);
				}
				// A blob in a stream of its own: the id is stored rotated, then the size.
				int x = data.readInt();
				int id = (x >>> 4) | (x << 28 >>> 4);
				int size = data.readExtendedLength();
				int pos = data.getOffset();
				data.setOffset(streamOffset(id, blockOffsets) + 2);
				String text = readText(data, size, type);
				data.setOffset(pos);
				return text;
			}
			default: throw new IOException("Unknown column type: " + type);
		}
	}

	/** Text and binary values alike become Strings; the 16-bit types are UTF-16. */
	private static String readText(Data data, int n, int type) throws IOException {
		if (type == 12 || type == 15) {
			byte[] b = new byte[n];
			data.readFully(b);
			return new String(b, StandardCharsets.UTF_16LE);
		}
		return data.readString(n);
	}
}
