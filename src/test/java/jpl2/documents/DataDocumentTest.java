package jpl2.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import jpl2.common.Data;
import jpl2.common.PsionDate;
import jpl2.common.Resources;
import jpl2.convert.docexport.CSVExporter;
import jpl2.convert.docexport.TextExporter;

/**
 * Data and Jotter files laid out here in the DBMS permanent store format.
 */
public class DataDocumentTest {

	private static final Date DAY = new Date(1000000020000L / 60000 * 60000);
	private static final Date LATER = new Date(DAY.getTime() + 3600000L);

	@BeforeClass
	public static void setUp() {
		DocType.registerDefaultClasses();
	}

	private static byte[] bytes(Data d) {
		return Arrays.copyOf(d.getBuffer(), d.getOffset());
	}

	private static void column(Data d, String name, int type, int attributes) {
		d.writeSpecialString(name);
		d.writeByte(type);
		d.writeByte(attributes);
		if (type == 11) {
			d.writeByte(40);
		}
	}

	/** Root dictionary (stream 1) maps 0x1000012E to stream 2, which names the schema stream 4. */
	private static byte[] store(DocType type, byte[] cluster3, byte[] schema, byte[] cluster5, byte[] token6) throws IOException {
		Data root = new Data();
		root.writeByte(2);
		root.writeInt(0x1000012E);
		root.writeInt(2);
		Data pointer = new Data();
		pointer.writeInt(4);
		byte[][] streams = {bytes(root), bytes(pointer), cluster3, schema, cluster5, token6};

		Data s = new Data();
		int[] offsets = new int[streams.length];
		for (int i = 0; i < streams.length; i++) {
			offsets[i] = s.getOffset();
			s.writeShort(0x4000 | streams[i].length);
			s.write(streams[i]);
		}
		s.writeShort(0x8000 | (12 + 5 * streams.length));
		int toc = s.getOffset();
		s.writeInt(1);
		s.writeInt(0);
		s.writeInt(streams.length);
		for (int i = 0; i < streams.length; i++) {
			s.writeByte(0);
			s.writeInt(offsets[i]);
		}

		Data f = new Data();
		type.toData(f);
		f.writeInt(0);			// backup
		f.writeInt(0);			// handle: one run
		f.writeInt(toc + 10);	// ref
		f.writeShort(0);		// CRC
		f.write(bytes(s));
		return bytes(f);
	}

	/** Cluster of one record, with the stream id of the next cluster. */
	private static byte[] cluster(int next, Data record) {
		Data c = new Data();
		c.writeInt(next);
		c.writeShort(1);
		c.writeSpecialLength(record.getOffset());
		c.write(bytes(record));
		return bytes(c);
	}

	private static byte[] token(int head, int count) {
		Data t = new Data();
		t.writeInt(head);
		t.writeInt(count + 1);
		t.writeSpecialLength(count);
		t.writeInt(0);
		return bytes(t);
	}

	private static Data schema(int tables) {
		Data d = new Data();
		d.writeInt(0x10000069);
		d.writeByte(0);
		d.writeInt(1);
		d.writeSpecialLength(tables);
		return d;
	}

	/** Table "Stock": Number Int32, Name Text8, Price Real64, Date DateTime, Note Text8, all nullable. */
	private static Data dataFile() throws IOException {
		Data schema = schema(2);
		schema.writeSpecialString("Stock");
		schema.writeSpecialLength(5);
		column(schema, "Number", 5, 0);
		column(schema, "Name", 11, 0);
		column(schema, "Price", 9, 0);
		column(schema, "Date", 10, 0);
		column(schema, "Note", 11, 0);
		schema.writeSpecialLength(16);
		schema.writeInt(6);
		schema.writeSpecialLength(1);	// one index, one key
		schema.writeSpecialString("ByNumber");
		schema.writeByte(0);
		schema.writeByte(1);
		schema.writeSpecialLength(1);
		schema.writeSpecialString("Number");
		schema.writeByte(0);
		schema.writeByte(0);
		schema.writeInt(7);
		schema.writeSpecialString("Other");			// second table: Count Uint16, Memo LongText8 (no records)
		schema.writeSpecialLength(2);
		column(schema, "Count", 4, 1);
		column(schema, "Memo", 14, 0);
		schema.writeSpecialLength(16);
		schema.writeInt(8);
		schema.writeSpecialLength(0);

		Data first = new Data();		// Note is NULL
		first.writeByte(0x0F);
		first.writeInt(7);
		first.writeByte(5);
		first.write("Apple".getBytes("Cp1252"));
		first.writeLong(Double.doubleToLongBits(1.5));
		first.writeLong(PsionDate.convertUTCToPsionDate(DAY.getTime()));
		Data second = new Data();
		second.writeByte(0x1F);
		second.writeInt(-42);
		second.writeByte(4);
		second.write("Pear".getBytes("Cp1252"));
		second.writeLong(Double.doubleToLongBits(-0.25));
		second.writeLong(PsionDate.convertUTCToPsionDate(LATER.getTime()));
		second.writeByte(4);
		second.write("ripe".getBytes("Cp1252"));

		return new Data(store(DocType.DATA, cluster(5, first), bytes(schema), cluster(0, second), token(3, 2)));
	}

	/** Jotter: Created and Updated DateTime, Category Int32, Text LongText8 stored inline. */
	private static JotterDocument jotter() throws IOException {
		Data schema = schema(1);
		schema.writeSpecialString("Jotter");
		schema.writeSpecialLength(4);
		column(schema, "Created", 10, 0);
		column(schema, "Updated", 10, 0);
		column(schema, "Category", 5, 0);
		column(schema, "Text", 14, 0);
		schema.writeSpecialLength(16);
		schema.writeInt(6);
		schema.writeSpecialLength(0);

		Data first = new Data();		// bits: Created, Updated, no Category, Text, inline
		first.writeByte(0x1B);
		first.writeLong(PsionDate.convertUTCToPsionDate(DAY.getTime()));
		first.writeLong(PsionDate.convertUTCToPsionDate(LATER.getTime()));
		first.writeByte(10);
		first.write("Buy milk\u0006\u0007".getBytes("Cp1252"));
		Data second = new Data();		// no Updated
		second.writeByte(0x19);
		second.writeLong(PsionDate.convertUTCToPsionDate(LATER.getTime()));
		second.writeByte(4);
		second.write("Call".getBytes("Cp1252"));

		return new JotterDocument(new Data(store(DocType.JOTTER, cluster(5, first), bytes(schema), cluster(0, second), token(3, 2))));
	}

	@Test
	public void opensDataFileAndPreviewsIt() throws Exception {
		DataDocument doc = new DataDocument(dataFile());
		assertEquals(2, doc.getTableDefs().length);
		assertEquals("Other", doc.getTableDefs()[1].getName());
		assertEquals(2, doc.getTableData().getRecords().length);

		BufferedImage img = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
		doc.preview(img);
		int[] pixels = img.getRGB(0, 0, 200, 60, null, 0, 200);
		assertTrue("preview painted nothing", Arrays.stream(pixels).distinct().count() > 1);
	}

	@Test
	public void exportsDataRecordsAsCsv() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CSVExporter().exportDocument(new DataDocument(dataFile()), out);
		assertEquals("7,Apple,1.5," + DAY + ",\n-42,Pear,-0.25," + LATER + ",ripe\n", out.toString());
	}

	@Test
	public void exportsJotterAsText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TextExporter().exportDocument(jotter(), out);
		assertEquals(Resources.translate("@res:document:Created", new Object[]{DAY}) + "\n"
				+ Resources.translate("@res:document:Updated", new Object[]{LATER}) + "\n\nBuy milk\u0006\u0007\n"
				+ Resources.translate("@res:document:Created", new Object[]{LATER}) + "\n\nCall\n", out.toString());
	}

	@Test
	public void exportsJotterAsCsv() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CSVExporter().exportDocument(jotter(), out);
		assertEquals(DAY + "," + LATER + ",,\"Buy milk\u0006\u0007\"\n" + LATER + ",,,Call\n", out.toString("Cp1252"));
	}

	@Test
	public void blockTableCutShortIsAnIOException() throws Exception {
		Data file = dataFile();
		byte[] cut = Arrays.copyOf(file.getBuffer(), file.length() - 5);
		try {
			new DataDocument(new Data(cut));
			fail("no exception");
		}
		catch (IOException e) {
			assertEquals("Invalid block count: 6", e.getMessage());
		}
	}
}
