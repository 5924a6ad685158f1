/*
 * Makes a folder per process holding drive C with four dated files. It serves that drive on TTY
 * through StandIn and opens a socat pseudo-terminal on DEAD_TTY where nothing answers. It then
 * launches PsionLink and keeps its link. Tests run in name order and share state: the a_ tests run
 * while the link is disconnected, b_ connects, and later tests use that connection and the files
 * earlier tests uploaded or deleted. Tests drive the program through menu commands, key presses on
 * the main frame, Dialogs.answer for modal dialogs, and awaitWorker to wait for queued work.
 */
package jpl2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jpl2.common.gui.PsionFileListTransferable;
import jpl2.link.PsionFile;
import jpl2.link.StandIn;
import jpl2.link.gui.FileIcon;
import jpl2.link.gui.LinkDragAndDrop;
import jpl2.link.gui.PsionBrowserPane;
import jpl2.link.layers.PhysicalLayer;

/**
 * The main window's jobs through PsionLink's own methods, against the handheld stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PsionLinkTest {
	/**
	 * The process id keeps concurrent runs apart. DIR is computed from the original
	 * java.io.tmpdir, before start() moves that property to TMP.
	 */
	private static final File DIR = new File(System.getProperty("java.io.tmpdir"),
			"jpl2main-" + ProcessHandle.current().pid());
	private static final File DRIVE = new File(DIR, "C");
	private static final String TTY = new File(DIR, "ttyA").getPath();
	private static final String DEAD_TTY = new File(DIR, "ttyB").getPath();
	/** The temporary folder that dragged-out files are downloaded into. */
	private static final File TMP = new File(DIR, "tmp");

	private static StandIn standIn;
	private static Process deadPort;
	private static PsionLink link;

	@BeforeClass
	public static void start() throws Exception {
		// RXTX reads this property to learn which device paths are serial ports, so both the live
		// port and the silent port are offered.
		System.setProperty("gnu.io.rxtx.SerialPorts", TTY + ":" + DEAD_TTY);
		// a fresh home: no preferences from earlier runs
		System.setProperty("user.home", new File(DIR, "home").getPath());
		new File(DIR, "home").mkdirs();
		TMP.mkdirs();
		// Temporary files made from here on land in TMP, where c_dragOut expects the dragged
		// copies.
		System.setProperty("java.io.tmpdir", TMP.getPath());
		// Sizes and dates differ per file, so a wrong copy or a wrong date shows up. b.txt sits
		// two folders deep to exercise recursion.
		write(new File(DRIVE, "Documents/a.txt"), 3000, 1000000000000L);
		write(new File(DRIVE, "Documents/Old/b.txt"), 10, 1100000000000L);
		write(new File(DRIVE, "readme.txt"), 5, 1200000000000L);
		write(new File(DRIVE, "zap.txt"), 7, 1300000000000L);
		standIn = new StandIn(DRIVE, TTY);
		// a pseudo-terminal with nothing answering behind it
		deadPort = new ProcessBuilder("socat", "PTY,link=" + DEAD_TTY + ",raw,echo=0", "EXEC:sleep 600").start();
		// socat creates the link asynchronously; connecting before the link exists would test a
		// missing port instead of a silent one.
		while (!new File(DEAD_TTY).exists())
			Thread.sleep(50);
		PsionLink.main(new String[0]);
		link = PsionLink.getLink();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (link != null)
			link.disconnect();
		standIn.stop();
		deadPort.destroy();
		deadPort.waitFor(5, TimeUnit.SECONDS);
		// Reverse path order deletes children before their folders, because File.delete fails on a
		// folder that is not empty.
		Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
	}

	private static void write(File f, int size, long modified) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 13 + size);
		Files.write(f.toPath(), b);
		// The date is set after writing, because the write itself updates the modification time.
		f.setLastModified(modified);
	}

	private static void menu(String command) {
		link.actionPerformed(new ActionEvent(link, ActionEvent.ACTION_PERFORMED, command));
	}

	private static void key(int code, char c) {
		Frame frame = PsionLink.getMainFrame();
		frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
	}

	private static TreeSet<String> selectedNames() {
		TreeSet<String> names = new TreeSet<String>();
		for (PsionFile f : link.getSelectedFiles())
			names.add(f.getName());
		return names;
	}

	/** Waits until the worker has run everything queued before. */
	private static void awaitWorker() throws Exception {
		Object done = new Object();
		// The lock is held from before schedule until wait releases it, so the task's notify
		// cannot fire before this thread is waiting. After 60 seconds the wait returns without
		// failing.
		synchronized (done) {
			link.getWorkerThread().schedule(() -> {
				synchronized (done) {
					done.notify();
				}
			});
			done.wait(60000);
		}
	}

	@Test
	public void a_failingConnectLeavesTheProgramDisconnected() throws Exception {
		// result starts true, so assertFalse passes only if connect actually returned false within
		// the join.
		boolean[] result = { true };
		// connect runs on its own thread so that this thread is free to answer the error dialog.
		Thread t = new Thread(() -> result[0] = link.connect(DEAD_TTY, 115200));
		t.start();
		assertTrue(Dialogs.answer("Done").contains("did not answer"));
		t.join(10000);
		assertFalse(result[0]);
		assertFalse(link.isConnected());
		assertNull(link.getSessionLayer());
	}

	@Test
	public void a_unsupportedBaudLeavesThePortFree() throws Exception {
		boolean[] result = { true };
		Thread t = new Thread(() -> result[0] = link.connect(TTY, 12345));
		t.start();
		Dialogs.answer("Done");
		t.join(10000);
		assertFalse(result[0]);
		// the port is released, so the next Connect offers it again
		assertTrue(Arrays.asList(PhysicalLayer.getSerialPortNames()).contains(TTY));
	}

	@Test
	public void b_connectListsTheHandheldsFolder() throws Exception {
		// Every later test uses this connection.
		assertTrue(link.connect(TTY, 115200));
		assertTrue(link.isConnected());
		menu("selectAll");
		// Only the root's entries appear; a.txt and b.txt are inside Documents.
		assertEquals(new TreeSet<String>(Arrays.asList("Documents", "readme.txt", "zap.txt")), selectedNames());
	}

	@Test
	public void b_downKeyInTheRootSelectsItsFirstEntry() throws Exception {
		// This follows b_connect's selectAll, and the result is the first name in the root,
		// Documents.
		key(KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		assertEquals(new TreeSet<String>(Arrays.asList("Documents")), selectedNames());
	}

	@Test
	public void c_downloadCopiesFilesAndFoldersWithTheirDates() throws Exception {
		File pc = new File(DIR, "download");
		pc.mkdir();
		menu("selectAll");
		// zap.txt is downloaded too, but only the three files below are compared, and each copy
		// must keep its source's modification time.
		assertTrue(link.download(link.getSelectedFiles(), pc.getPath(), true));
		for (String name : new String[] { "Documents/a.txt", "Documents/Old/b.txt", "readme.txt" }) {
			File from = new File(DRIVE, name), to = new File(pc, name);
			assertArrayEquals(name, Files.readAllBytes(from.toPath()), Files.readAllBytes(to.toPath()));
			assertEquals(name, from.lastModified(), to.lastModified());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void c_dragOutDeliversTheHandheldFilesAsPCFiles() throws Exception {
		PsionFile[] dragged = { new PsionFile("C:\\", "Documents", link.getSessionLayer()),
				new PsionFile("C:\\", "readme.txt", link.getSessionLayer()) };
		PsionFileListTransferable drag = new PsionFileListTransferable(dragged);
		assertTrue(drag.isDataFlavorSupported(DataFlavor.javaFileListFlavor));
		List<File> copies = (List<File>) drag.getTransferData(DataFlavor.javaFileListFlavor);
		// The copies are named after the dragged entries directly inside TMP, and the check on
		// b.txt shows that folders arrive with their contents.
		assertEquals(Arrays.asList(new File(TMP, "Documents"), new File(TMP, "readme.txt")), copies);
		for (String name : new String[] { "Documents/Old/b.txt", "readme.txt" })
			assertArrayEquals(name, Files.readAllBytes(new File(DRIVE, name).toPath()),
					Files.readAllBytes(new File(TMP, name).toPath()));
	}

	@Test
	public void d_twoDropsBeforeTheWorkerRunsUploadBothSets() throws Exception {
		File one = new File(DIR, "drop/one.txt"), two = new File(DIR, "drop/two.txt");
		write(one, 20, 1400000000000L);
		write(two, 30, 1400000000000L);
		LinkDragAndDrop dnd = new LinkDragAndDrop(link, new PsionBrowserPane(null));
		// The blocking task holds the worker, so both drops are queued before either runs.
		// countDown releases the worker, and awaitWorker waits past both uploads.
		CountDownLatch busy = new CountDownLatch(1);
		link.getWorkerThread().schedule(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		dnd.drop(0, 0, new File[] { one });
		dnd.drop(0, 0, new File[] { two });
		busy.countDown();
		awaitWorker();
		assertTrue(new File(DRIVE, "one.txt").exists());
		assertTrue(new File(DRIVE, "two.txt").exists());
	}

	@Test
	public void d_uploadCopiesPCFilesIntoTheFolderShown() throws Exception {
		File up1 = new File(DIR, "up/up1.txt"), up2 = new File(DIR, "up/up2.txt");
		write(up1, 2500, 1400000000000L);
		// up2 is empty, the zero-length case, and the two dates differ, so each file must keep its
		// own date.
		write(up2, 0, 1500000000000L);
		link.upload(new File[] { up1, up2 });
		for (File f : new File[] { up1, up2 }) {
			File onHandheld = new File(DRIVE, f.getName());
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(onHandheld.toPath()));
			assertEquals(f.lastModified(), onHandheld.lastModified());
		}
		menu("selectAll");
		// containsAll is used because earlier uploads and the root files are listed as well.
		assertTrue(selectedNames().containsAll(Arrays.asList("up1.txt", "up2.txt")));
	}

	@Test
	public void d_uploadOfAFolderAlreadyOnTheHandheldCopiesItsFilesIntoIt() throws Exception {
		File inside = new File(DIR, "up/Documents/c.txt"), after = new File(DIR, "up/after.txt");
		write(inside, 40, 1400000000000L);
		write(after, 30, 1400000000000L);
		// Documents already exists on the drive, so the upload merges into it: c.txt is added,
		// a.txt stays, and after.txt shows the upload goes on past the folder.
		link.upload(new File[] { inside.getParentFile(), after });
		assertArrayEquals(Files.readAllBytes(inside.toPath()), Files.readAllBytes(new File(DRIVE, "Documents/c.txt").toPath()));
		assertTrue(new File(DRIVE, "Documents/a.txt").exists());
		assertTrue(new File(DRIVE, "after.txt").exists());
	}

	@Test
	public void e_deleteKeyDeletesTheSelectedFile() throws Exception {
		menu("selectAll");
		key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.VK_Z, 'z');
		assertEquals(new TreeSet<String>(Arrays.asList("zap.txt")), selectedNames());
		key(KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
		// Delete asks for confirmation; after Yes, awaitWorker waits for the queued deletion to
		// finish.
		Dialogs.answer("Yes");
		awaitWorker();
		assertFalse(new File(DRIVE, "zap.txt").exists());
		assertTrue(new File(DRIVE, "readme.txt").exists());
	}

	@Test
	public void f_aFolderThatFailsToOpenLeavesTheFolderShownCurrent() throws Exception {
		File gone = new File(DRIVE, "Gone");
		// The folder is made on the drive after the listing, so a refresh is needed before it
		// shows.
		gone.mkdir();
		menu("refresh");
		awaitWorker();
		key(KeyEvent.VK_G, 'g');
		// The folder is removed after it is selected but before Enter, so opening it fails with a
		// path-not-found error.
		gone.delete();
		key(KeyEvent.VK_ENTER, '\n');
		assertTrue(Dialogs.answer("Done").contains("Path not found"));
		awaitWorker();
		// Typing d and pressing Enter opens Documents from the root, which shows that the failed
		// open left the root current.
		key(KeyEvent.VK_D, 'd');
		key(KeyEvent.VK_ENTER, '\n');
		awaitWorker();
		menu("selectAll");
		assertTrue(selectedNames().contains("a.txt"));
	}

	@Test
	public void g_anIconPaintedOnUnclippedGraphicsLeavesThemUnclipped() {
		// Graphics from a BufferedImage start with no clip, so getClip returns null until
		// something sets one.
		Graphics g = new BufferedImage(200, 50, BufferedImage.TYPE_INT_ARGB).getGraphics();
		FileIcon back = new FileIcon(new PsionFile("", "..", null), 0, 0);
		back.setSelected(true);
		back.paint(g, 0, 0, null);
		assertNull(g.getClip());
	}
}
