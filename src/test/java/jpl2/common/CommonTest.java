/*
 * Checks the Data buffer rules: length as what remains after the offset, appending, deleting and
 * skipping, little-endian numbers, the string forms, the length encodings and reads past the end.
 * It also covers the drop highlight, Resources.translate, Preference persistence, the PsionDate
 * epoch shift and a message dialog opening while another thread's query dialog is open.
 */
package jpl2.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import jpl2.Dialogs;
import jpl2.common.gui.DropFileListener;
import jpl2.common.gui.JPLToolkit;
import jpl2.common.gui.JavaDragDropFileController;

/**
 * The Data rules the link and the documents rely on, and the other common classes.
 */
public class CommonTest {

	private static byte[] bytes(Data d) {
		// Writes advance the offset, so the bytes before it are exactly what has been written.
		return Arrays.copyOf(d.getBuffer(), d.getOffset());
	}

	@Test
	public void dataLengthIsWhatRemainsAndAppendCopiesFromTheSourceOffset() throws IOException {
		Data src = new Data();
		src.write(new byte[] { 1, 2, 3, 4, 5 });
		src.reset();
		src.readByte();
		// Five bytes were written and one was read, which leaves a length of 4.
		assertEquals(4, src.length());
		Data dst = new Data(0);
		// append copies src from its offset, bytes 2 to 5, and leaves src's offset at 1.
		dst.append(src);
		assertEquals(1, src.getOffset());
		dst.reset();
		assertEquals(4, dst.length());
		assertEquals(2, dst.readByte());
		// deleteBytes works at the offset and leaves it there
		dst.deleteBytes(2);
		assertEquals(1, dst.getOffset());
		assertEquals(5, dst.readByte());
		// skipping and setting the offset past the end never throws; a later write grows the buffer
		dst.skipBytes(100);
		assertEquals(0, dst.length());
		dst.setOffset(3000);
		dst.writeByte(9);
		assertEquals(3001, dst.getOffset());
	}

	@Test
	public void dataNumbersAreLittleEndian() throws IOException {
		Data d = new Data();
		d.writeShort(0x1234);
		d.writeInt(0x10000037);
		d.writeLong(0x0102030405060708L);
		// Each number is stored least significant byte first, for example 0x1234 as 0x34 then
		// 0x12.
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x37, 0, 0, 0x10, 8, 7, 6, 5, 4, 3, 2, 1 }, bytes(d));
		d.writeByte(0xff);
		d.writeShort(0xfffe);
		d.reset();
		assertEquals(0x1234, d.readShort());
		assertEquals(0x10000037, d.readInt());
		assertEquals(0x0102030405060708L, d.readLong());
		// 0xff reads back as the signed byte -1, while readUnsignedShort returns 0xfffe instead of
		// a negative number.
		assertEquals(-1, d.readByte());
		assertEquals(0xfffe, d.readUnsignedShort());
	}

	@Test
	public void dataStringForms() throws IOException {
		Data d = new Data();
		d.writeString("C:\\");
		d.writeTerminatedString("Word");
		d.writeSpecialString("Word.app");
		// writeString puts a two-byte little-endian length before the characters.
		// writeTerminatedString puts a zero after them. writeSpecialString puts one prefix byte
		// before them.
		assertArrayEquals(new byte[] { 3, 0, 'C', ':', '\\', 'W', 'o', 'r', 'd', 0, 0x22, 'W', 'o', 'r', 'd',
				'.', 'a', 'p', 'p' }, bytes(d));
		d.reset();
		assertEquals("C:\\", d.readString());
		assertEquals("Word", d.readTerminatedString());
		assertEquals("Word.app", d.readSpecialString());
		// a string without its terminating zero is an error
		d = new Data("abc".getBytes());
		try {
			d.readTerminatedString();
			fail("no terminator");
		} catch (IOException expected) {
		}
	}

	@Test
	public void dataSpecialAndExtendedLengths() throws IOException {
		Data d = new Data();
		int[] values = { 0x7f, 0x80, 0x3fff, 0x4000 };
		for (int v : values)
			d.writeSpecialLength(v);
		// The values straddle 0x7f/0x80 and 0x3fff/0x4000, and their written forms take one, two,
		// two and four bytes.
		assertArrayEquals(new byte[] { (byte) 0xfe, 0x01, 0x02, (byte) 0xfd, (byte) 0xff, 0x03, 0x00, 0x02, 0x00 },
				bytes(d));
		String longText = "x".repeat(100);
		d.writeSpecialString(longText);
		d.reset();
		// readExtendedLength reads back every form that writeSpecialLength wrote.
		for (int v : values)
			assertEquals(v, d.readExtendedLength());
		assertEquals(longText, d.readSpecialString());
		d = new Data(new byte[] { 7 });
		try {
			d.readExtendedLength();
			fail("7 is no valid length");
		} catch (IOException expected) {
		}
		d = new Data(new byte[] { 0x05, 0x40 });
		assertEquals(5, d.readMysteryLength());
	}

	@Test(expected = IOException.class)
	public void dataReadPastTheEndThrows() throws IOException {
		Data d = new Data(1024);
		d.writeShort(1);
		d.reset();
		// Only two bytes were written despite the 1024 given to the constructor, so a four-byte
		// read throws.
		d.readInt();
	}

	@Test
	public void aDropClearsTheDropHighlight() {
		// highlighted starts true, so the assertion shows that the drop set it to false.
		boolean[] highlighted = { true };
		JavaDragDropFileController controller = new JavaDragDropFileController();
		controller.addDropFileListener(new DropFileListener() {
			public void setHighlighted(boolean h) { highlighted[0] = h; }
			public void drop(int x, int y, File[] files) {}
		});
		Canvas target = new Canvas();
		controller.install(target);
		controller.drop(new DropTargetDropEvent(target.getDropTarget().getDropTargetContext(), new Point(1, 1),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
		assertFalse(highlighted[0]);
	}

	@Test
	public void resourcesTranslateKeysAndPassOtherTextsThrough() {
		assertEquals("Files remaining: 3", Resources.translate("@res:label:filesRemaining", new Object[] { 3 }));
		assertEquals("Path not found", Resources.translate("@res:errorcodes:PATH_NOT_FOUND"));
		// Text that does not start with @res: comes back unchanged, placeholder included, even
		// when arguments are given.
		assertEquals("C:\\{0}'s file", Resources.translate("C:\\{0}'s file", new Object[] { "x" }));
		assertEquals("some thing", Resources.translate("@res:nogroup:some_thing"));
	}

	@Test
	public void preferencesAreReadBackByANewInstance() throws IOException {
		File home = Files.createTempDirectory("home").toFile();
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			// A second instance with the same file name and header reads what the first wrote, and
			// an absent key yields the given default.
			Preference p = new Preference(".jpltest", "header");
			p.setPreference("backupFolder", "/tmp/b");
			p.setPreference("closeOpenFiles", true);
			Preference q = new Preference(".jpltest", "header");
			assertEquals("/tmp/b", q.getPreference("backupFolder", null));
			assertTrue(q.getPreference("closeOpenFiles", false));
			assertFalse(q.getPreference("missing", false));
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	@Test
	public void psionDateShiftsTheEpoch() {
		// 1970-01-01 is 0x00DCDDB30F2F8000 microseconds after the EPOC epoch
		assertEquals(0x00DCDDB30F2F8000L, PsionDate.convertUTCToPsionDate(0));
		long millis = 1700000000123L;
		// A value with non-zero milliseconds survives the round trip.
		assertEquals(millis, PsionDate.convertPsionDateToUTC(PsionDate.convertUTCToPsionDate(millis)));
	}

	@Test
	public void aDialogOnTheEventThreadOpensWhileAnotherThreadsQueryIsOpen() throws Exception {
		JPLToolkit tk = JPLToolkit.getToolkit();
		Frame frame = new Frame();
		boolean[] answer = { false };
		Thread worker = new Thread(() -> answer[0] = tk.doQueryDialog(frame, "Delete", "Delete?"));
		worker.start();
		// Waits until the query dialog is showing before opening the message dialog on the event
		// thread.
		while (!Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Dialog && w.isShowing()))
			Thread.sleep(50);
		EventQueue.invokeLater(() -> tk.showMessageDialog(frame, "Error", "Failed"));
		// Only the message dialog has Done, so it is answered first; the query dialog, still open,
		// is then answered with Yes.
		assertEquals("Failed\n", Dialogs.answer("Done"));
		assertEquals("Delete?\n", Dialogs.answer("Yes"));
		worker.join(10000);
		assertTrue(answer[0]);
	}
}
