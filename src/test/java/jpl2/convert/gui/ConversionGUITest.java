package jpl2.convert.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JMenu;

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
import jpl2.documents.DocType;

/** Runs under a display (xvfb-run). */
public class ConversionGUITest {

	/** Answers the file dialogs with prepared files and records messages instead of showing them. */
	static class TestToolkit extends SwingToolkit {
		File open, save;
		List<String> messages = new ArrayList<String>();
		TestToolkit() throws ClassNotFoundException {}
		protected File chooseOpenFileImp(Frame parent, String title) { return open; }
		protected File chooseSaveFileImp(Frame parent, String title, String fileName) { return save; }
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

	private File convert(String name, String content) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		tk.open = f;
		EventQueue.invokeAndWait(() -> ConversionGUI.convertFile(null));
		return f;
	}

	@Test
	public void unknownBytesAreNotSupported() {
		byte[] noise = new byte[64];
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
}
