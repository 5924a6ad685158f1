/*
 * Shows the handheld's folder contents as icons in a scroll pane and lets the user select, open,
 * delete and sort them. Mouse clicks and key presses drive selection through the PsionBrowserPane.
 * Opening a folder sets openingFolder and schedules a cd on the worker thread, and opening a file
 * hands it to the OpenPsionFileHandler on that same worker. setSessionLayer must run first to
 * obtain the RFSV channel. Each cd then sets the device's session path, lists it, sorts the
 * listing by the chosen method and pushes it to the pane, and reset drops the channel and the
 * listing.
 */
package jpl2.link.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import jpl2.PsionLink;
import jpl2.common.WorkerThread;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.PsionFile;
import jpl2.link.channels.RFSVChannel;
import jpl2.link.layers.SessionLayer;

/**
 * A 'browser' that lets you look at, and play with files and folders on the
 * Psion.
 */
public class PsionFileBrowser {

    /**
     * Passed to every PsionFile built for a listing; set only by setSessionLayer.
     */
    private SessionLayer sessionLayer = null;

    /**
     * Null before setSessionLayer and after reset; while null, keyPressed ignores every key.
     */
    private RFSVChannel rfsv = null;

    /** Current directory we're looking at. */
    private String currentDir = "";

    /** Next directory we want to change to in cd(). */
    private String nextDir = "";

    /** Lists of the current files in the current directory. */
    private PsionFile files[] = null;

    /** ScrollPane containing the browser. */
    private Container scrollpane;

    /** Panel containing the file icons and labels. */
    private PsionBrowserPane browserPane = new PsionBrowserPane(this);

    /**
     * Owner of the dialogs and the component that receives key events.
     */
    private java.awt.Frame frame = null;

    private JPLToolkit tk = null;

    /** Are we busy opening a folder? */
    private volatile boolean openingFolder = false;

    /**
     * Alias of this so the anonymous classes can lock the browser; it is the same monitor that the
     * synchronized methods cd, up and changeDirectory use.
     */
    private PsionFileBrowser self = this;

    /**
     * Deletes, file opens and folder changes run here rather than on the event thread.
     */
    private WorkerThread worker = null;

    private OpenPsionFileHandler openHandler = null;

    /**
     * Constructor for the browser.
     * 
     * @param frame
     *            the Frame we're in.
     */
    public PsionFileBrowser(final java.awt.Frame frame, final WorkerThread worker,
            final OpenPsionFileHandler openHandler) {
        tk = JPLToolkit.getToolkit();
        this.frame = frame;
        this.worker = worker;
        this.openHandler = openHandler;

        // This 'reserves' some space for the scrollpane.
        scrollpane = tk.makeScrollPane(browserPane);
        setPreferredSize();
        browserPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Same lock the folder-change task holds, so a click cannot act on a half-updated
                // listing.
                synchronized (self) {
                    if (openingFolder) return;
                    FileIcon icon = browserPane.getIconUnder(me.getX(), me.getY());
                    if (icon != null) {
                        boolean shift = me.isShiftDown();
                        boolean ctrl = me.isControlDown() || me.isMetaDown();
                        // A plain click on an already selected icon opens it; any other click only
                        // changes the selection, so the first click selects and a second click
                        // opens.
                        if (shift || ctrl || !icon.isSelected()) {
                            browserPane.select(icon, shift, ctrl);
                        } else {
                            open(icon);
                        }
                    }
                }
            } // mouseClicked
        }); // browserPane.addMouseListener

        // Key events are delivered to the Frame.
        frame.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                // openingFolder is volatile, so this unlocked check sees a folder change started
                // on another thread.
                if (rfsv == null || openingFolder) return;
                switch (ke.getKeyCode()) {
                    // Backspace and delete.
                case KeyEvent.VK_BACK_SPACE:
                // Backspace and Delete both delete.
                case KeyEvent.VK_DELETE:
                    deleteSelectedFiles();
                    break;
                case KeyEvent.VK_ENTER:
                    FileIcon selected = browserPane.getLastSelected();
                    if (selected != null) open(selected);
                    break;
                case KeyEvent.VK_ESCAPE:
                    browserPane.selectBack(ke.isShiftDown(), ke.isControlDown());
                    break;
                case KeyEvent.VK_UP:
                    browserPane.selectUp(ke.isShiftDown(), ke.isControlDown());
                    break;
                case KeyEvent.VK_LEFT:
                    browserPane.selectLeft(ke.isShiftDown(), ke.isControlDown());
                    break;
                case KeyEvent.VK_RIGHT:
                    browserPane.selectRight(ke.isShiftDown(), ke.isControlDown());
                    break;
                case KeyEvent.VK_DOWN:
                    browserPane.selectDown(ke.isShiftDown(), ke.isControlDown());
                    break;
                default:
                    // Ignore if any modifier key is pressed.
                    if (ke.getModifiers() != 0) return;

                    // Select next matching file
                    char ch = ke.getKeyChar();
                    // Keys with no character, such as function keys, are ignored.
                    if (ch != KeyEvent.CHAR_UNDEFINED) {
                        browserPane.select(ke.getKeyChar());
                    }
                    break;
                } // switch
            } // keyPressed
        }); // frame.addKeyListener
    }

    /** Delete all selected files in current directory. */
    public void deleteSelectedFiles() {
        // The selection snapshot and the confirmation dialog both happen when the worker runs the
        // task. One failed delete stops the rest and skips the refresh.
        worker.schedule(new Runnable() {
            public void run() {
                FileIcon icons[] = getSelectedIcons();
                if (tk.doQueryDialog(frame, "@res:title:delete",
                        "@res:message:deleteFiles")) {
                    try {
                        for (int i = 0; i < icons.length; i++) {
                            PsionFile file = icons[i].getFile();
                            // Folders in the selection are skipped, not deleted.
                            if (!file.isDirectory()) {
                                file.delete();
                            }
                        }
                        // One relisting after all deletions, run on the worker through cd.
                        refresh();
                    } catch (Exception e) {
                        PsionLink.handleException(e, true);
                    }
                }
            }
        });
    }

    /** Return the panel that houses the icons. */
    public PsionBrowserPane getBrowserPane() {
        return browserPane;
    }

    public void requestFocus() {
        browserPane.requestFocus();
    }

    public void validate() {
        // The scroll pane must already be inside a parent container.
        Container parent = scrollpane.getParent();
        parent.validate();
        browserPane.repaint();
    }

    /** Return the scrollpane we're using. */
    public Container getContainer() {
        return scrollpane;
    }

    public void setPreferredSize() {
        Dimension size = getPreferredSize();
        scrollpane.setSize(size.width, size.height);
        scrollpane.setPreferredSize(size);
    }

    /**
     * Also clears openingFolder, so a folder change that was pending does not block input after
     * the reset.
     */
    public void reset() {
        rfsv = null;
        files = null;
        currentDir = "";
        browserPane.setFiles(currentDir, files);
        openingFolder = false;
    }

    /**
     * Scratch buffer reused by every getSelectedIcons call.
     */
    private Vector selectedIcons = new Vector();

    /** Get array of selected FileIcons in currently viewed directory. */
    public FileIcon[] getSelectedIcons() {
        // Emptied first so entries from an earlier call are not returned again.
        selectedIcons.removeAllElements();
        browserPane.getSelectedIcons(selectedIcons);
        // The caller gets its own array and can keep it while the selection changes.
        FileIcon icons[] = new FileIcon[selectedIcons.size()];
        selectedIcons.copyInto(icons);
        return icons;
    }

    /** Select all files in the currently displayed directory. */
    public void selectAll() {
        browserPane.selectAll();
    }

    /** Select the file with the provided fileName */
    public void selectFile(String fileName) {
        browserPane.selectFile(fileName);
    }

    public void deselect() {
        browserPane.deselect();
    }

    /**
     * This will open an icon for viewing.
     * 
     * @param icon
     *            the selected icon.
     */
    public void open(FileIcon icon) {
        PsionFile info = icon.getFile();
        // ".." goes through changeDirectory, which moves up one level.
        if (info.getName().equals("..") || info.isDirectory()) {
            changeDirectory(info.getName());
        } else {
            open(info);
        }
    }

    /**
     * This will open a PsionFile.
     * 
     * @param file
     *            the file information.
     */
    private void open(PsionFile file) {
        // Runs on the worker so the event thread does not wait on the device.
        worker.schedule(new Opener(file));
    }

    /**
     * Carries one file to the open handler; any exception becomes an error dialog with the
     * exception's message and a printed stack trace.
     */
    public class Opener implements Runnable {

        private PsionFile file = null;

        public Opener(PsionFile file) {
            this.file = file;
        }

        public void run() {
            try {
                openHandler.openPsionFile(file);
            } catch (Exception e) {
                tk.showMessageDialog(frame, "@res:title:error", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /** Ensure the specified rectangle is entirely in view. */
    public void makeVisible(Rectangle r) {
        JPLToolkit tk = JPLToolkit.getToolkit();
        Dimension size = tk.getViewportSize(scrollpane);
        Point pos = tk.getScrollPosition(scrollpane);
        // Visible area in content coordinates.
        Rectangle viewPort = new Rectangle(pos.x, pos.y, size.width, size.height);

        int x = pos.x;
        int y = pos.y;
        // Scrolls the least distance needed. Example: a view from 100 to 300 and r spanning 280 to
        // 330 gives dx = 30, so x becomes 130. When r is wider than the view and starts inside it,
        // the right edges are aligned.
        if (r.x < viewPort.x) {
            x = r.x;
        } else if (r.x + r.width > viewPort.x + viewPort.width) {
            int dx = r.x + r.width - (viewPort.x + viewPort.width);
            x += dx;
        }
        if (r.y < viewPort.y) {
            y = r.y;
        } else if (r.y + r.height > viewPort.y + viewPort.height) {
            int dy = r.y + r.height - (viewPort.y + viewPort.height);
            y += dy;
        }
        // Scrolls only if a move is needed.
        if (x != pos.x || y != pos.y) {
            tk.setScrollPosition(scrollpane, x, y);
        }
    }

    public Dimension getPreferredSize() {
        Dimension size = browserPane.getPreferredSize();
        // A 4-pixel margin in each dimension.
        return new Dimension(size.width + 4, size.height + 4);
    }

    /**
     * In-place exchange sort, O(n²): each slot i is compared with every later slot j, and the two
     * are swapped when j belongs first. The order is folders before files, then lower-cased name
     * ascending. filei is re-read after each swap so later comparisons use the new occupant.
     */
    public void sortByName(PsionFile[] files) {
        for (int i = 0; i < files.length; i++) {
            PsionFile filei = files[i];
            for (int j = i + 1; j < files.length; j++) {
                PsionFile filej = files[j];
                // A folder at i with a file at j is already in order.
                if (filei.isDirectory() && !filej.isDirectory()) continue;
                if (filej.isDirectory() && !filei.isDirectory()) {
                    files[i] = filej;
                    files[j] = filei;
                    filei = files[i];
                } else {
                    String namei = filei.getName().toLowerCase();
                    String namej = filej.getName().toLowerCase();
                    int result = namei.compareTo(namej);
                    if (result > 0) {
                        files[i] = filej;
                        files[j] = filei;
                        filei = files[i];
                    }
                }
            }
        }
    }

    /**
     * Folders come first, then type string ascending, with ties broken by lower-cased name.
     * Folders get an empty type, so among folders only the name decides.
     */
    public void sortByType(PsionFile[] files) {
        for (int i = 0; i < files.length; i++) {
            PsionFile filei = files[i];
            for (int j = i + 1; j < files.length; j++) {
                PsionFile filej = files[j];
                if (filei.isDirectory() && !filej.isDirectory()) continue;
                if (filej.isDirectory() && !filei.isDirectory()) {
                    files[i] = filej;
                    files[j] = filei;
                    filei = files[i];
                } else {
                    String typei = !filei.isDirectory() ? filei.getTypeString()
                            : "";
                    String typej = !filej.isDirectory() ? filej.getTypeString()
                            : "";
                    int result = typei.compareTo(typej);
                    if (result > 0) {
                        files[i] = filej;
                        files[j] = filei;
                        filei = files[i];
                    } else if (result == 0) {
                        String namei = filei.getName().toLowerCase();
                        String namej = filej.getName().toLowerCase();
                        result = namei.compareTo(namej);
                        if (result > 0) {
                            files[i] = filej;
                            files[j] = filei;
                            filei = files[i];
                        }
                    }
                }
            }
        }
    }

    /**
     * Folders first, then the largest modified value first; equal values stay as the exchanges
     * leave them.
     */
    public void sortByDate(PsionFile[] files) {
        for (int i = 0; i < files.length; i++) {
            PsionFile filei = files[i];
            for (int j = i + 1; j < files.length; j++) {
                PsionFile filej = files[j];
                if (filei.isDirectory() && !filej.isDirectory()) continue;
                if (filej.isDirectory() && !filei.isDirectory()) {
                    files[i] = filej;
                    files[j] = filei;
                    filei = files[i];
                } else {
                    long modifiedi = filei.getModified();
                    long modifiedj = filej.getModified();
                    if (modifiedj > modifiedi) {
                        files[i] = filej;
                        files[j] = filei;
                        filei = files[i];
                    }
                }
            }
        }
    }

    /**
     * Folders first, then largest size first.
     */
    public void sortBySize(PsionFile[] files) {
        for (int i = 0; i < files.length; i++) {
            PsionFile filei = files[i];
            for (int j = i + 1; j < files.length; j++) {
                PsionFile filej = files[j];
                if (filei.isDirectory() && !filej.isDirectory()) continue;
                if (filej.isDirectory() && !filei.isDirectory()) {
                    files[i] = filej;
                    files[j] = filei;
                    filei = files[i];
                } else {
                    int sizei = filei.getSize();
                    int sizej = filej.getSize();
                    if (sizej > sizei) {
                        files[i] = filej;
                        files[j] = filei;
                        filei = files[i];
                    }
                }
            }
        }
    }

    /**
     * Any value other than the four constants leaves listings in the order the device returned
     * them.
     */
    private int sortMethod = SORT_BY_NAME;

    public static final int SORT_BY_NAME = 0;

    public static final int SORT_BY_TYPE = 1;

    public static final int SORT_BY_DATE = 2;

    public static final int SORT_BY_SIZE = 3;

    /**
     * files is null before any listing and after reset.
     */
    public void sort(PsionFile[] files) {
        if (files == null) return;
        switch (sortMethod) {
        case SORT_BY_NAME:
            sortByName(files);
            break;
        case SORT_BY_TYPE:
            sortByType(files);
            break;
        case SORT_BY_DATE:
            sortByDate(files);
            break;
        case SORT_BY_SIZE:
            sortBySize(files);
            break;
        default:
            break;
        }
    }

    /**
     * The pane is told the method on every call; the listing is re-sorted and redrawn only when
     * the method changes.
     */
    public void setSortMethod(int method) {
        int old = sortMethod;
        sortMethod = method;
        browserPane.setSortMethod(method);
        if (old != sortMethod) {
            sort(files);
            browserPane.setFiles(currentDir, files);
        }
    }

    /** Refresh the current display. */
    public void refresh() {
        // Runs synchronously on the caller's thread and relists the folder shown.
        cd(currentDir);
    }

    /** The handheld folder being shown. */
    public String getCurrentDir() {
        return currentDir;
    }

    /** Set current directory, and show message in the status line. */
    private void setCurrentDir(String dir) {
        currentDir = dir;
        PsionLink.showStatus(dir);
    }

    /** Set session layer that the background task is using. */
    public void setSessionLayer(SessionLayer sessionLayer) {
        // Lists the session path right away on the calling thread, holding the channel's monitor
        // while it reads the path and lists it. On failure, currentDir may already hold the new
        // path.
        rfsv = sessionLayer.getRFSVChannel();
        this.sessionLayer = sessionLayer;

        try {
            String path = null;
            synchronized (rfsv) {
                path = rfsv.sessionPath();
                setCurrentDir(path);

                PsionFile dir = new PsionFile(path, "", sessionLayer);
                files = dir.list();
            }
            sort(files);
            browserPane.setFiles(path, files);
        } catch (Exception e) {
            PsionLink.handleException(e, true);
        }
    }

    /** Change directory. */
    public synchronized void cd(String path) {
        // currentDir is set to the requested path first and then replaced by the path the device
        // reports back. If an exception occurs partway, currentDir goes back to the folder shown
        // before.
        nextDir = path;
        // Kept so a failed change can restore the folder shown before.
        String old = currentDir;

        try {
            setCurrentDir(nextDir);
            rfsv.setSessionPath(currentDir);
            // Re-read so currentDir holds the path in the form the device reports.
            setCurrentDir(rfsv.sessionPath());

            // The listing is built from the path as passed in, not from the re-read one.
            PsionFile dir = new PsionFile(path, "", sessionLayer);
            files = dir.list();

            sort(files);
            browserPane.setFiles(currentDir, files);
        } catch (Exception e) {
            // The device's session path is not restored here.
            setCurrentDir(old);
            PsionLink.handleException(e, true);
        }
    }

    /** Return one directory up. */
    private String dirUp() {
        // currentDir must be non-empty and end in a backslash. Example: "C:\Docs\Letters\" becomes
        // "C:\Docs\Letters", and cutting after the last backslash gives "C:\Docs\". At "C:\" there
        // is no backslash left, so index is -1 and the result is "".
        String sub = currentDir.substring(0, currentDir.length() - 1);
        int index = sub.lastIndexOf("\\");
        return sub.substring(0, index + 1);
    }

    /** Go one directory up. */
    private synchronized void up() {
        String dir = dirUp();
        cd(dir);
    }

    /**
     * Read by the scheduled task when it runs, not captured when the task is scheduled.
     */
    private String dirName = null;

    /**
     * Change directory to the specified name. Keeps screen updated, and
     * notifies the user of errors.
     * 
     * @param directoryName
     *            the name of the new directory to move to.
     */
    private synchronized void changeDirectory(String directoryName) {
        dirName = directoryName;
        // Set before scheduling, so clicks and keys are ignored until the task finishes.
        openingFolder = true;
        worker.schedule(new Runnable() {
            public void run() {
                synchronized (self) {
                    if (dirName.equals("..")) {
                        up();
                    } else {
                        // Keeps the trailing-backslash form that dirUp relies on.
                        String directory = currentDir + dirName + "\\";
                        cd(directory);
                    }
                    // cd catches its own exceptions, so this is also reached after a failed
                    // change.
                    openingFolder = false;
                }
            }
        });
    }
}
