/*
 * Replaces JPLToolkit's private static toolkit by reflection with TestToolkit. TestToolkit answers
 * open and save dialogs with prepared files and records messages instead of showing them. The
 * tests drive ConversionGUI's openDocument and convertFile, click menu items on the event thread,
 * and check window titles, menu items, messages and the contents of exported and saved files. Each
 * test ends by disposing every frame and clearing messages, and the original toolkit is restored
 * after the class.
 */
package jpl2.convert.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;
import jpl2.common.gui.SwingToolkit;
import jpl2.convert.docimport.DefaultDocImporter;
import jpl2.documents.DocType;
import jpl2.documents.WordDocument;
import jpl2.documents.sections.TextSection;

/** Runs under a display (xvfb-run). */
public class ConversionGUITest {

	/** Answers the file dialogs with prepared files and records messages instead of showing them. */
	static class TestToolkit extends SwingToolkit {
		/**
		 * A test sets these before the action that opens the matching file dialog.
		 */
		File open, save;
		List<String> messages = new ArrayList<String>();
		TestToolkit() throws ClassNotFoundException {}
		protected File chooseOpenFileImp(Frame parent, String title) { return open; }
		protected File chooseSaveFileImp(Frame parent, String title, String fileName) { return save; }
		/**
		 * Messages are translated before being recorded, so assertions compare the English text.
		 */
		public void showMessageDialog(Frame frame, String title, String message) { messages.add(Resources.translate(message)); }
	}

	private static Field tkField;
	private static Object previous;
	private static TestToolkit tk;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void installToolkit() throws Exception {
		DocType.registerDefaultClasses();
		tkField = JPLToolkit.class.getDeclaredField("tk");
		tkField.setAccessible(true);
		previous = tkField.get(null);
		tk = new TestToolkit();
		tkField.set(null, tk);
	}

	@AfterClass
	public static void restoreToolkit() throws Exception {
		tkField.set(null, previous);
	}

	@After
	public void closeWindows() {
		// Disposing every frame keeps one test's document window from being found by the next
		// test's window lookup.
		for (Frame f : Frame.getFrames()) f.dispose();
		tk.messages.clear();
	}

	private static JFrame window(String title) {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && title.equals(f.getTitle())) return (JFrame) f;
		}
		return null;
	}

	private static JMenu menu(JFrame w, String text) {
		for (int i = 0; i < w.getJMenuBar().getMenuCount(); i++) {
			if (w.getJMenuBar().getMenu(i).getText().equals(text)) return w.getJMenuBar().getMenu(i);
		}
		return null;
	}

	private static String items(JMenu menu) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) list.add(menu.getItem(i).getText());
		return list.toString();
	}

	/** Clicks the item with a fresh file as the answer to the save dialog and returns that file. */
	private File click(JMenu menu, String item, String saveAs) throws Exception {
		tk.save = new File(folder.getRoot(), saveAs);
		for (int i = 0; i < menu.getItemCount(); i++) {
			final int n = i;
			// The save answer is set before the click. invokeAndWait returns only after the
			// click's handling on the event thread has returned, and if no item matches, nothing
			// is clicked.
			if (menu.getItem(i).getText().equals(item)) EventQueue.invokeAndWait(() -> menu.getItem(n).doClick());
		}
		return tk.save;
	}

	private void convert(String name, String content) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		tk.open = f;
		EventQueue.invokeAndWait(() -> ConversionGUI.convertFile(null));
	}

	@Test
	public void unknownBytesAreNotSupported() {
		byte[] noise = new byte[64];
		// Seed 7 yields the same 64 bytes on every run.
		new Random(7).nextBytes(noise);
		ConversionGUI.openDocument("noise", new Data(noise));
		assertEquals(Arrays.asList("Document type not supported"), tk.messages);
		assertNull(window("noise"));
	}

	@Test
	public void importerErrorIsShownWithItsMessage() throws Exception {
		convert("bad.csv", "a,\"b");
		assertEquals(Arrays.asList("CSV Parse error: line 1"), tk.messages);
		assertNull(window("bad.csv"));
	}

	@Test
	public void openedWordDocumentShowsPreviewAndWordExports() throws Exception {
		Data d = new Data();
		new WordDocument("Hello\n").toData(d);
		d.reset();
		// After reset, length covers the whole written document, so the copy holds exactly its
		// bytes.
		ConversionGUI.openDocument("Letter", new Data(Arrays.copyOf(d.getBuffer(), d.length())));
		JFrame w = window("Letter");
		assertEquals("[Save as Psion Document...]", items(menu(w, "File")));
		assertEquals("[HTML Document, RTF Document, Plain Text, XML Document]", items(menu(w, "Export")));

		Canvas preview = (Canvas) ((JScrollPane) w.getContentPane().getComponent(0)).getViewport().getView();
		BufferedImage shot = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
		preview.paint(shot.getGraphics());
		int dark = 0;
		// Counts pixels that are not white. Some must be drawn, but fewer than 480*32, a tenth of
		// the 480x320 image.
		for (int y = 0; y < 320; y++) for (int x = 0; x < 480; x++) if ((shot.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) dark++;
		assertTrue(dark > 0 && dark < 480 * 32);
	}

	@Test
	public void convertedFileIsImportedByLowerCasedSuffixExportedAndSaved() throws Exception {
		// The suffix is upper-case, yet the file still converts as text, and the window keeps the
		// name as given.
		convert("note.TXT", "Hello\n");
		JFrame w = window("note.TXT");
		File txt = click(menu(w, "Export"), "Plain Text", "note.txt");
		assertEquals("Hello\n", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));

		File saved = click(menu(w, "File"), "Save as Psion Document...", "note");
		try (InputStream in = new FileInputStream(saved)) {
			// The saved file is read back with the default importer to confirm it is a Word
			// document holding the same text.
			WordDocument back = (WordDocument) new DefaultDocImporter().importDocument(in);
			assertEquals("Hello\n", ((TextSection) back.findSectionFromID(TextSection.ID)).getText());
		}
	}

	@Test
	public void htmlFileIsImportedAsHtml() throws Exception {
		convert("page.html", "<html><body><p>Hi</p></body></html>");
		File txt = click(menu(window("page.html"), "Export"), "Plain Text", "page.txt");
		// The texts are compared after trim, so only surrounding whitespace may differ.
		assertEquals("Hi", new String(Files.readAllBytes(txt.toPath()), "UTF-8").trim());
	}
}
