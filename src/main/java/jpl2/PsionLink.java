/*
 * Starts the program, builds the main window with its file browser, status bar and menus, and runs
 * each menu command. Work that talks to the handheld is queued on one worker thread, so those
 * tasks run in order and never block the event thread. connect wires the physical, data-link and
 * session layers together and brings them up from the bottom; disconnect tears them down and
 * resets the window, and the link menu items are enabled only in between. The static link lets
 * handleException, showStatus and getMainFrame reach the window from any thread. Uploads and
 * downloads walk folders recursively behind a cancellable progress dialog.
 */
package jpl2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import jpl2.common.WorkerThread;
import jpl2.common.gui.JPLToolkit;
import jpl2.convert.gui.ConversionGUI;
import jpl2.documents.DocType;
import jpl2.link.Drive;
import jpl2.link.PsionFile;
import jpl2.link.PsionFileInputStream;
import jpl2.link.PsionFileOutputStream;
import jpl2.link.backup.PsionBackup;
import jpl2.link.backup.gui.BackupDialog;
import jpl2.link.backup.gui.RestoreDialog;
import jpl2.link.gui.DataLinkCanvas;
import jpl2.link.gui.FileDownload;
import jpl2.link.gui.FileIcon;
import jpl2.link.gui.LinkDragAndDrop;
import jpl2.link.gui.OpenPsionFileHandler;
import jpl2.link.gui.PsionFileBrowser;
import jpl2.link.gui.SyncTimeDialog;
import jpl2.link.layers.DataLinkLayer;
import jpl2.link.layers.PhysicalLayer;
import jpl2.link.layers.SessionLayer;

/**
 * The program's start and main window: connects to the handheld, browses its files and runs the
 * menu actions.
 */
public class PsionLink implements ActionListener {

	/**
	 * Set by the -debug argument; it makes handleException print the stack trace even of errors it
	 * also shows in a dialog.
	 */
	public static boolean DEBUG = false;

	/**
	 * The one instance, set in main; it is null before that, which is why the static helpers check
	 * it.
	 */
	private static PsionLink link = null;

	/**
	 * Offered in the connect dialog, where 115200 is preselected; each entry parses as an int.
	 */
	private static final String[] BAUD_RATES = { "9600", "19200", "38400", "57600", "115200" };

	/**
	 * Link work runs here one task at a time; main starts it before the window exists, so tasks
	 * scheduled from the menus always find it running.
	 */
	private final WorkerThread worker = new WorkerThread();
	private JPLToolkit tk = null;
	private Frame frame = null;
	private Component status = null;
	private DataLinkCanvas canvas = null;
	private PsionFileBrowser browser = null;
	private OpenPsionFileHandler openHandler = null;

	/** Menu items that need a link, and the Connect item, which needs none. */
	private final Vector<Object> linkItems = new Vector<Object>();
	/**
	 * Enabled exactly when the link items are disabled, and the other way round.
	 */
	private Object connectItem = null;

	private PhysicalLayer physical = null;
	private DataLinkLayer dataLink = null;
	private SessionLayer session = null;
	/**
	 * Written by connect on the worker and by disconnect on any thread, and read in
	 * handleException on the link's receive and transmit threads, hence volatile.
	 */
	private volatile boolean connected = false;

	public static void main(String[] args) {
		DocType.registerDefaultClasses();
		// Only -debug is recognised; any other argument is ignored.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-debug"))
				DEBUG = true;
		}
		link = new PsionLink();
		link.worker.start();
		link.initGUI();
	}

	private void initGUI() {
		tk = JPLToolkit.getToolkit();
		Frame f = tk.makeFrame("@res:title:main");
		openHandler = new OpenPsionFileHandler();
		browser = new PsionFileBrowser(f, worker, openHandler);
		tk.add(f, browser.getContainer(), BorderLayout.CENTER);

		Container statusBar = tk.makePanel();
		statusBar.setLayout(new BorderLayout());
		status = tk.makeLabel("");
		canvas = new DataLinkCanvas();
		statusBar.add(status, BorderLayout.CENTER);
		statusBar.add(canvas, BorderLayout.EAST);
		tk.add(f, statusBar, BorderLayout.SOUTH);

		// the frame gets the keys the browser listens for
		browser.getBrowserPane().setFocusable(false);
		canvas.setFocusable(false);
		new LinkDragAndDrop(this, browser.getBrowserPane());

		Object menuBar = tk.makeMenuBar();
		Object menu = addMenu(menuBar, "@res:menu:link");
		connectItem = addItem(menu, "@res:menu:connect", "connect", false);
		addItem(menu, "@res:menu:disconnect", "disconnect", true);
		menu = addMenu(menuBar, "@res:menu:file");
		addItem(menu, "@res:menu:downloadToPC", "download", true);
		addItem(menu, "@res:menu:delete", "delete", true);
		addItem(menu, "@res:menu:selectAll", "selectAll", true);
		addItem(menu, "@res:menu:refresh", "refresh", true);
		tk.addSeparator(menu);
		addItem(menu, "@res:menu:convertFile", "convert", false);
		menu = addMenu(menuBar, "@res:menu:view");
		addItem(menu, "@res:menu:sortByName", "sort" + PsionFileBrowser.SORT_BY_NAME, false);
		addItem(menu, "@res:menu:sortByType", "sort" + PsionFileBrowser.SORT_BY_TYPE, false);
		addItem(menu, "@res:menu:sortByDate", "sort" + PsionFileBrowser.SORT_BY_DATE, false);
		addItem(menu, "@res:menu:sortBySize", "sort" + PsionFileBrowser.SORT_BY_SIZE, false);
		menu = addMenu(menuBar, "@res:menu:tools");
		addItem(menu, "@res:menu:backup", "backup", true);
		addItem(menu, "@res:menu:restore", "restore", true);
		addItem(menu, "@res:menu:setClock", "setClock", true);
		addItem(menu, "@res:menu:fileTypes", "fileTypes", false);
		tk.setMenuBar(f, menuBar);
		// The window starts disconnected: the link items are off and Connect is on.
		setLinkItemsEnabled(false);

		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// Closing the window drops any link that is up.
				disconnect();
			}
		});
		f.pack();
		// frame is set only after pack, so getMainFrame returns null while the window is still
		// being built.
		frame = f;
		f.show();
		browser.requestFocus();
	}

	private Object addMenu(Object menuBar, String label) {
		Object menu = tk.makeMenu(label);
		tk.addMenu(menuBar, menu);
		return menu;
	}

	private Object addItem(Object menu, String label, String command, boolean needsLink) {
		Object item = tk.makeMenuItem(label, null, command, this);
		tk.addMenuItem(menu, item);
		// Items that need a link are remembered so that setLinkItemsEnabled can switch them
		// together.
		if (needsLink)
			linkItems.addElement(item);
		return item;
	}

	private void setLinkItemsEnabled(final boolean enabled) {
		// Posted to the event thread because connect calls this from the worker and disconnect
		// from either thread; the menu state is changed only on the event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < linkItems.size(); i++)
					tk.setEnabled(linkItems.elementAt(i), enabled);
				tk.setEnabled(connectItem, !enabled);
			}
		});
	}

	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals("connect")) {
			showConnectDialog();
		} else if (command.equals("disconnect")) {
			disconnect();
		} else if (command.equals("download")) {
			downloadToPC();
		} else if (command.equals("delete")) {
			browser.deleteSelectedFiles();
		} else if (command.equals("selectAll")) {
			browser.selectAll();
		} else if (command.equals("refresh")) {
			// Refreshing reads the handheld's folder, so it is queued on the worker like the other
			// link work.
			worker.schedule(new Runnable() {
				public void run() {
					browser.refresh();
				}
			});
		} else if (command.equals("convert")) {
			ConversionGUI.convertFile(frame);
		} else if (command.startsWith("sort")) {
			// A command of "sort" followed by a number passes that number on, so "sort" +
			// SORT_BY_DATE gives SORT_BY_DATE; substring(4) skips the four letters of "sort".
			browser.setSortMethod(Integer.parseInt(command.substring(4)));
		} else if (command.equals("backup") || command.equals("restore")) {
			// Both commands share one path; the boolean picks the backup dialog or the restore
			// dialog.
			showBackupDialog(command.equals("backup"));
		} else if (command.equals("setClock")) {
			new SyncTimeDialog(frame, worker, session).show();
		} else if (command.equals("fileTypes")) {
			openHandler.showFilePrefsDialog(frame);
		}
	}

	private void showConnectDialog() {
		String[] ports = PhysicalLayer.getSerialPortNames();
		// With no serial port there is nothing to offer, so a message is shown instead of the
		// dialog.
		if (ports.length == 0) {
			tk.showMessageDialog(frame, "@res:title:connect", "@res:message:noSerialPorts");
			return;
		}
		Container panel = tk.makePanel();
		panel.setLayout(new GridLayout(2, 2));
		final Component portChoice = tk.makeChoice(ports, null);
		final Component baudChoice = tk.makeChoice(BAUD_RATES, null);
		tk.setSelected(baudChoice, "115200");
		panel.add(tk.makeLabel("@res:label:serialPort"));
		panel.add(portChoice);
		panel.add(tk.makeLabel("@res:label:baudRate"));
		panel.add(baudChoice);
		// Cancelling the dialog connects nothing.
		if (!tk.showDialog(frame, "@res:title:connect", panel))
			return;
		final String port = tk.getSelected(portChoice);
		// This parse cannot fail, because the choice holds only BAUD_RATES.
		final int baud = Integer.parseInt(tk.getSelected(baudChoice));
		// Opening the link blocks, so it runs on the worker.
		worker.schedule(new Runnable() {
			public void run() {
				connect(port, baud);
			}
		});
	}

	/** Connects to the handheld on the port; runs on the worker. Returns true when connected. */
	public boolean connect(String port, int baud) {
		// Stored in the field before connecting, so that disconnect, called on failure, can close
		// this port even when a later step throws.
		PhysicalLayer p = physical = new PhysicalLayer();
		try {
			// A port that fails to open returns false with no message and no further layers built.
			if (!p.connect(port, baud))
				return false;
			dataLink = new DataLinkLayer();
			SessionLayer s = new SessionLayer(worker);
			// The layers are linked both ways, physical to data link to session, before any of
			// them connects.
			p.setDataLinkLayer(dataLink);
			dataLink.setPhysicalLayer(p);
			dataLink.setSessionLayer(s);
			s.setDataLinkLayer(dataLink);
			dataLink.setTimeout(p.getTimeout());
			canvas.reset();
			// The canvas observes both layers from here on; disconnect removes these observers.
			dataLink.addObserver(canvas);
			s.addObserver(canvas);
			// The data link comes up before the session, which runs over it.
			dataLink.connect();
			s.connect();
			// The session is published to the field and the browser only after both layers have
			// connected, so nothing sees a half-open link.
			session = s;
			browser.setSessionLayer(s);
			connected = true;
			setLinkItemsEnabled(true);
			return true;
		} catch (Exception e) {
			// Any failure tears down whatever was built and shows the error; the caller still gets
			// false.
			disconnect();
			handleException(e, true);
			return false;
		}
	}

	/** Drops the link at once, without waiting for the worker. */
	public void disconnect() {
		// Cleared first, so errors raised on the link threads while they shut down are dropped by
		// handleException instead of starting a second disconnect.
		connected = false;
		try {
			// Each layer is checked for null because this runs before any connect, after a failed
			// one, and again on window close after a menu disconnect.
			if (dataLink != null) {
				dataLink.disconnect();
				dataLink.deleteObservers();
			}
			if (session != null)
				session.deleteObservers();
			if (physical != null)
				physical.disconnect();
		} catch (IOException e) {
			// A failed close is only printed; the fields are cleared and the window is reset
			// regardless.
			e.printStackTrace();
		}
		dataLink = null;
		physical = null;
		session = null;
		browser.reset();
		canvas.reset();
		showStatus("");
		setLinkItemsEnabled(false);
	}

	private void downloadToPC() {
		final PsionFile[] files = getSelectedFiles();
		if (files.length == 0)
			return;
		File folder;
		// Without a folder chooser the user picks a file name inside the target folder, and only
		// that file's parent folder is used.
		if (tk.canChooseFolders()) {
			folder = tk.chooseFolder(frame, "@res:title:downloadTo");
		} else {
			folder = tk.chooseSaveFile(frame, "@res:title:downloadTo", files[0].getName());
			if (folder != null)
				folder = folder.getParentFile();
		}
		// A cancelled chooser means nothing is downloaded.
		if (folder == null)
			return;
		final String dir = folder.getPath();
		worker.schedule(new Runnable() {
			public void run() {
				try {
					// Passing true means the user is asked before an existing PC file is replaced.
					download(files, dir, true);
				} catch (Exception e) {
					handleException(e, true);
				}
			}
		});
	}

	private void showBackupDialog(final boolean backingUp) {
		// The session of this moment is captured, so the task keeps using it even if the field
		// changes before the worker reaches the task.
		final SessionLayer s = session;
		worker.schedule(new Runnable() {
			public void run() {
				try {
					// Drives are listed on the worker because that needs the link; the dialog
					// opens only after the listing succeeds.
					Drive[] drives = s.getRFSVChannel().getAllDrives();
					PsionBackup backup = new PsionBackup(s);
					if (backingUp)
						new BackupDialog(frame, worker, drives, backup).show();
					else
						new RestoreDialog(frame, worker, drives, backup).show();
				} catch (Exception e) {
					handleException(e, true);
				}
			}
		});
	}

	public static PsionLink getLink() {
		return link;
	}

	public static Frame getMainFrame() {
		return link == null ? null : link.frame;
	}

	public static void handleException(Exception e, boolean show) {
		// Errors that are shown are printed only in debug mode; errors that are not shown are
		// always printed.
		if (DEBUG || !show)
			e.printStackTrace();
		Thread t = Thread.currentThread();
		if (t instanceof DataLinkLayer.ReceiveThread || t instanceof DataLinkLayer.TransmitThread) {
			// the link died: only a link that was up is torn down and reported
			if (link == null || !link.connected)
				return;
			link.disconnect();
		}
		// A hidden error ends here, after any teardown above.
		if (!show)
			return;
		Frame f = getMainFrame();
		// Before the window exists there is nowhere to show the error, so it is printed instead.
		if (f == null) {
			e.printStackTrace();
			return;
		}
		String msg = e.getMessage();
		// An exception without a message shows its toString, which names its class.
		link.tk.showMessageDialog(f, "@res:title:error", msg == null ? e.toString() : msg);
	}

	public static void showStatus(String text) {
		// Does nothing until initGUI has made the status label.
		if (link != null && link.status != null)
			link.tk.setText(link.status, text);
	}

	public WorkerThread getWorkerThread() {
		return worker;
	}

	public boolean isConnected() {
		return connected;
	}

	public PsionFile[] getSelectedFiles() {
		FileIcon[] icons = browser.getSelectedIcons();
		PsionFile[] files = new PsionFile[icons.length];
		// The files keep the order of the browser's selection; an empty selection gives an empty
		// array.
		for (int i = 0; i < icons.length; i++)
			files[i] = icons[i].getFile();
		return files;
	}

	public SessionLayer getSessionLayer() {
		return session;
	}

	/** Copies PC files and folders into the folder the browser shows; runs on the worker. */
	public void upload(File[] files) throws IOException {
		// The finally block closes the progress dialog and re-reads the browser even when a
		// transfer throws, so the view shows what did arrive.
		FileDownload fd = new FileDownload(getMainFrame(), false);
		fd.show();
		try {
			upload(fd, files, browser.getCurrentDir());
		} finally {
			fd.cancel();
			browser.refresh();
		}
	}

	private void upload(FileDownload fd, File[] files, String dir) throws IOException {
		// The loop stops at the next file once the user has cancelled.
		for (int i = 0; i < files.length && !fd.isCancelled(); i++) {
			File f = files[i];
			PsionFile target = new PsionFile(dir, f.getName(), session);
			// Counts the files left at this level, including the current one: with three files,
			// the second one shows 2.
			fd.setNumFiles(files.length - i);
			fd.setCurrentFile(f);
			if (f.isDirectory()) {
				// Handheld paths use backslashes; the subfolder path ends in one so that its
				// children's names can be appended directly.
				String sub = dir + f.getName() + "\\";
				// The folder is made only if it does not exist yet, so uploading into an existing
				// folder merges with its contents.
				if (!session.getRFSVChannel().pathTest(sub))
					session.getRFSVChannel().makeDir(sub);
				File[] children = f.listFiles();
				// listFiles gives null when the folder cannot be read; its contents are then
				// skipped.
				if (children != null)
					upload(fd, children, sub);
				continue;
			}
			// If the overwrite check leaves the dialog cancelled, the rest of the upload stops.
			fd.checkOverwrite(target);
			if (fd.isCancelled())
				return;
			InputStream in = new FileInputStream(f);
			OutputStream out = new PsionFileOutputStream(target);
			try {
				fd.transfer((int) f.length(), in, out);
			} finally {
				in.close();
				out.close();
			}
			// The PC file's modification time is copied only after the streams are closed.
			target.setModified(f.lastModified());
		}
	}

	/** Copies handheld files and folders into the PC folder dir; false if anything was cancelled. */
	public boolean download(PsionFile[] files, String dir, boolean checkOverwrite) throws IOException {
		FileDownload fd = new FileDownload(getMainFrame(), true);
		fd.setCheckOverwrite(checkOverwrite);
		fd.show();
		boolean done = false;
		try {
			download(fd, files, new File(dir));
			// True only if the walk finished with no cancel at any depth; the recursion shares fd,
			// so a cancel anywhere shows here.
			done = !fd.isCancelled();
		} finally {
			fd.cancel();
		}
		return done;
	}

	private void download(FileDownload fd, PsionFile[] files, File dir) throws IOException {
		for (int i = 0; i < files.length && !fd.isCancelled(); i++) {
			PsionFile pf = files[i];
			File local = new File(dir, pf.getName());
			fd.setNumFiles(files.length - i);
			if (pf.isDirectory()) {
				// An existing folder of that name is reused, and the download merges into it.
				local.mkdir();
				download(fd, pf.list(), local);
				continue;
			}
			fd.checkOverwrite(local);
			if (fd.isCancelled())
				return;
			fd.setCurrentFile(pf);
			InputStream in = new PsionFileInputStream(pf);
			OutputStream out = new FileOutputStream(local);
			try {
				fd.transfer(pf.getSize(), in, out);
			} finally {
				in.close();
				out.close();
			}
			// Set after the output is closed, so the write does not replace the copied time.
			JPLToolkit.setFileLastModified(local, pf.getModified());
		}
	}
}
