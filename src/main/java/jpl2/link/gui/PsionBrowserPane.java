/*
 * Shows a directory listing as a grid of file icons and handles mouse and keyboard selection on
 * it. setFiles turns a PsionFile array into FileColumn objects, filling each column top to bottom,
 * and records each icon's row and column. The cursor moves through that grid in column order, and
 * the grid also decides what is repainted and scrolled into view. lastSelected is the cursor,
 * firstSelected is the shift anchor, and shiftSelected holds the current shift range. The
 * repainting flag turns off every repaint while setFiles rebuilds the grid.
 */
package jpl2.link.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.util.Vector;

import jpl2.common.gui.JPLToolkit;
import jpl2.link.PsionFile;

public class PsionBrowserPane extends Component {

    // All files that were last listed
    private PsionFile[] files = null;
    /**
     * Parent-directory entry. It always sits at row 0, column 0, but it is only placed in the grid
     * when the directory is not a root.
     */
    private FileIcon back =
	new FileIcon(new PsionFile("", "..", null), 0, 0);

    private boolean dragSelected = false;
    private boolean isRoot = false;

    /**
     * lastSelected is the keyboard cursor and firstSelected is the anchor that shift ranges start
     * from. Both start on the back icon, so they are never null.
     */
    private FileIcon lastSelected = back,
		     firstSelected = back;
    // One FileColumn per displayed column of icons
    private Vector<FileColumn> fileColumns = new Vector<FileColumn>();
    private int	sortMethod = PsionFileBrowser.SORT_BY_NAME;

    private PsionFileBrowser psionFileBrowser = null;

    /**
     * Checked by both repaint overrides below; while false, every repaint request is dropped.
     */
    private boolean repainting = true;

    public PsionBrowserPane(PsionFileBrowser psionFileBrowser) {

	this.psionFileBrowser = psionFileBrowser;
	setBackground(Color.white);
	setForeground(Color.black);
	setName("BrowserPane");
    }

    private Dimension getViewportSize() {

	Container scrollpane =
	    psionFileBrowser.getContainer();
	JPLToolkit tk = JPLToolkit.getToolkit();
	return tk.getViewportSize(scrollpane);
    }

    private Point getScrollPosition() {

	Container scrollpane =
	    psionFileBrowser.getContainer();
	JPLToolkit tk = JPLToolkit.getToolkit();
	return tk.getScrollPosition(scrollpane);
    }

    private Dimension getScrollPaneSize() {

	Container scrollpane =
	    psionFileBrowser.getContainer();
	return scrollpane.getSize();
    }

    private PsionFileBrowser getPsionFileBrowser() {

	return psionFileBrowser;
    }

    /**
     * Sizes the component to its current preferred size once it is shown, and takes focus so key
     * navigation works at once.
     */
    public void addNotify() {

	super.addNotify();
	setSize(getPreferredSize());
	requestFocus();

    }

    public Dimension getPreferredSize() {

	return new Dimension(width, height);
    }
    // Preferred by default
    private int	width = 480,
		height = 320;

    private String previousDir = null;

    /**
     * Rebuilds the grid for a new listing. When the listing is the same directory, the icon that
     * was last selected is selected again. When moving up, the icon of the directory just left is
     * selected. A null listing only resets the preferred size.
     */
    public void setFiles(String directory, PsionFile[] files) {

	this.files = files;

	if(files == null) {

	    width = 480;
	    height = 320;
	    psionFileBrowser.validate();
	    return;
	}
	setRepainting(false);

	// A root directory has its only backslash right after the drive letter
	isRoot = (directory.lastIndexOf('\\') == 2);

	boolean sameDirectory = previousDir != null &&
		    directory.equals(previousDir);

	// if changed dir up, then store dirname so that previous
	// directory will be selected
	String prevDirName = null;

	if(previousDir != null) {

	    // A shorter path means the user moved up. For previousDir "C:\a\b\" and directory "C:\a\",
	    // the backslash search starts before the trailing one and finds index 4, so substring(5,
	    // 6) gives "b".
	    if(previousDir.length() > directory.length()) {

		int index = previousDir.lastIndexOf('\\',
						previousDir.length() - 2);
		prevDirName = previousDir.substring(index + 1,
						previousDir.length() - 1);

	    }

	}
	previousDir = directory;
	fileColumns.removeAllElements();

	FileColumn column = new FileColumn();

	fileColumns.addElement(column);

	if(!isRoot) {

	    column.addFileIcon(back);

	    // Select backicon if new directory was without dirname
	    // information
	    if(prevDirName == null && !sameDirectory)
		selectBack(false, false);
	}
	// Rounds the height down to a whole number of icon rows. With icons 40 high, a height of 330
	// becomes 320, which gives 8 rows.
	height = getSize().height - getSize().height % FileIcon.size.height;

	// How many rows given a full column?
	int numRows = height / FileIcon.size.height;

	// Given height, what columns needed to show all files
	int numColumns = (files.length + 1) / numRows;

	// Make sure all fits, keeping at least one row
	if(numRows > 1 && numColumns * FileIcon.size.width > getViewportSize().width) {

	    numRows --;
	    numColumns = (files.length + 1) / numRows;
	}
	int y = isRoot ? 0 : FileIcon.size.height;
	// Outside a root, the back icon takes row 0, so files start at row 1 of the first column.
	int row = isRoot ? 0 : 1;
	int col = 0;

	// Pass one: make columns
	for(int i = 0; i < files.length; i++) {

	    // When a column is full, a new column is started at row 0 and the column index moves on.
	    if(row >= numRows) {

		y = 0;
		column = new FileColumn();
		fileColumns.addElement(column);
		col++;
		row = 0;
	    }

	    // Make an icon
	    FileIcon icon =
		new FileIcon(files[i], row, col);

	    // Add This icon to column
	    column.addFileIcon(icon);

	    if(prevDirName != null)
	    {
		if(files[i].getName().equals(prevDirName))
		    select(icon, false, false);

	    } else if(sameDirectory) {

		// Looks up the old selection by name, because the icon objects from the old listing were
		// dropped above.
		PsionFile info =
		   lastSelected.getFile();

		if(files[i].getName().equals(info.getName()))
		    select(icon, false, false);
	    }

	    y += FileIcon.size.height;
	    row ++;
	}
	width = fileColumns.size() * FileIcon.size.width;
	// Repainting is turned back on before invalidate and validate, so the browser's layout pass
	// can draw the new grid.
	setRepainting(true);
	invalidate();
	psionFileBrowser.validate();
    }

    public void selectBack(boolean shift, boolean control) {

	if(!isRoot)
	    select(back, shift, control);
    }

    private Vector shiftSelected = new Vector();

    /**
     * Without shift, the anchor moves to the icon and the old range is forgotten. Without control
     * as well, everything else is deselected first. Control alone toggles this icon. Shift selects
     * the whole span from the anchor to this icon.
     */
    public void select(FileIcon icon, boolean shift, boolean control) {

	this.lastSelected = icon;

	if(!shift)
	{
	    this.firstSelected = lastSelected;
	    shiftSelected.removeAllElements();
	}

	if(!control && !shift)
	    deselect();

	if(!shift)
	{
	    if(control) {

		icon.setSelected(!icon.isSelected());

	    } else
		icon.setSelected(true);

	    repaintIcon(icon);

	} else {

	    selectFrom(firstSelected, lastSelected);
	}
	ensureVisible(icon);
    }

    public void repaintIcon(FileIcon icon) {

	// Icon cells are fixed in size, so the pixel rectangle comes straight from row and column
	// times the icon size.
	int row = icon.getRow();
	int column = icon.getColumn();
	int x = column * FileIcon.size.width;
	int y = row * FileIcon.size.height;
	int width = FileIcon.size.width;
	int height = FileIcon.size.height;
	repaint(x, y, width, height);
    }

    private void ensureVisible(FileIcon icon) {

	PsionFileBrowser pane = getPsionFileBrowser();

	int row = icon.getRow();
	int column = icon.getColumn();
	int x = column * FileIcon.size.width;
	int y = row * FileIcon.size.height;
	int width = FileIcon.size.width;
	int height = FileIcon.size.height;
	pane.makeVisible(new Rectangle(x, y, width, height));
    }

    /**
     * Sorts the two ends into column-then-row order so that walking with next() reaches the later
     * end. The previous shift range is cleared before the new one is marked.
     */
    public void selectFrom(FileIcon from, FileIcon to) {

	if(from.getColumn() > to.getColumn()) {

	    FileIcon icon = from;
	    from = to;
	    to = icon;

	} else if(from.getColumn() == to.getColumn() &&
		  from.getRow() > to.getRow()) {

	    FileIcon icon = from;
	    from = to;
	    to = icon;
	}

	// Deselect old shift selection
	for(int i = 0; i < shiftSelected.size(); i++)
	{
	    FileIcon icon = (FileIcon)shiftSelected.elementAt(i);
	    icon.setSelected(false);
	    repaintIcon(icon);
	}
	shiftSelected.removeAllElements();
	FileIcon current = from;
	from.setSelected(true);
	shiftSelected.addElement(current);
	while(current != to) {

	    current = next(current);
	    current.setSelected(true);
	    shiftSelected.addElement(current);
	    repaintIcon(current);
	}
    }

    /**
     * Steps one icon down in column order, moving on to the top of the next column after the last
     * row. Returns null past the final icon.
     */
    private FileIcon next(FileIcon current) {

	int row = current.getRow();
	int column = current.getColumn();

	// An icon whose column is beyond the grid maps to the back icon.
	if(column >= fileColumns.size())
	    return back;
	// A root lists no back icon, so stepping from it starts at the first file.
	if(current == back && isRoot)
	    row = -1;
	FileColumn col;

	col = fileColumns.elementAt(column);

	int numRows = col.getNumRows();

	if(++row >= numRows) {

	    row = 0;
	    column ++;
	}
	if(column < fileColumns.size()) {

	    col = fileColumns.elementAt(column);
	    return col.getIcon(row);

	} else
	    return null;
    }

    /**
     * Mirror of next(): moves to the bottom of the previous column after row 0, and returns null
     * before column 0.
     */
    private FileIcon prev(FileIcon current) {

	int row = current.getRow();
	int column = current.getColumn();

	if(column >= fileColumns.size())
	    return back;
	FileColumn col;

	col = fileColumns.elementAt(column);
	col.getNumRows();

	if(--row < 0) {

	    if(--column >= 0) {

		col = fileColumns.elementAt(column);
		return col.getIcon(col.getNumRows() - 1);

	    } else
		return null;

	} else {

	    return col.getIcon(row);
	}
    }

    private FileIcon left(FileIcon current) {

	int row = current.getRow();
	int column = current.getColumn();

	FileColumn col;

	col = fileColumns.elementAt(column);
	col.getNumRows();

	if(--column >= 0) {

	    col = fileColumns.elementAt(column);
	    return col.getIcon(row);

	} else
	    return null;
    }

    /**
     * Moves to the same row in the next column. The row is clamped because the last column may be
     * shorter.
     */
    private FileIcon right(FileIcon current) {

	int row = current.getRow();
	int column = current.getColumn();

	FileColumn col;

	col = fileColumns.elementAt(column);
	col.getNumRows();

	if(++column < fileColumns.size()) {

	    col = fileColumns.elementAt(column);
	    row = Math.min(row,  col.getNumRows() - 1);
	    return col.getIcon(row);

	} else
	    return null;

    }

    public FileIcon getLastSelected() {

	return lastSelected;
    }

    /**
     * Moves the cursor to the next file whose lowercased name starts with c. The search goes down
     * from the current icon and wraps past the end through the back icon to the start. It stops
     * when it comes round again, or after more than files.length steps, so it cannot loop forever.
     */
    public void select(char c) {

	c = Character.toLowerCase(c);
	FileIcon current = lastSelected;

	if(files.length == 1)
	    return;
	boolean done = false;
	int count = 0;
	while(!done && current != null) {

	    current = next(current);

	    if(current == null) {

		// The wrap restarts at the back icon. If the search started there, it has already been all
		// the way round.
		current = back;

		if(lastSelected == back)
		    return;

	    } else if(current == lastSelected) {

		return;

	    } else if(current == back) {

	    } else {

		PsionFile info = current.getFile();
		String name = info.getName();
		name = name.toLowerCase();

		if(name.indexOf(c) == 0) {

		    select(current, false, false);
		    return;
		}
	    }
	    if(count > files.length)
		break;
	    count ++;
	}
    }

    public void selectLeft(boolean shift, boolean control) {

	FileIcon icon = left(lastSelected);
	if(icon != null)
	    select(icon, shift, control);
    }

    public void selectRight(boolean shift, boolean control) {

	FileIcon icon = right(lastSelected);
	if(icon != null)
	    select(icon, shift, control);
    }

    public void selectUp(boolean shift, boolean control) {

	FileIcon icon = prev(lastSelected);
	if(icon != null)
	    select(icon, shift, control);
    }

    public void selectDown(boolean shift, boolean control) {

	FileIcon icon = next(lastSelected);

	if(icon != null)
	    select(icon, shift, control);
    }

    /**
     * Integer division turns a pixel x into a column index. The column then resolves the y
     * coordinate itself.
     */
    public FileIcon getIconUnder(int x, int y) {

	// A number when divided by size gives column
	x = x / FileIcon.size.width;

	if(x >= 0 && x < fileColumns.size()) {

	    FileColumn column = fileColumns.elementAt(x);
	    return column.getIconAt(y);

	} else
	    return null;
    }

    public void getSelectedIcons(Vector selectedIcons) {

	for(int i = 0; i < fileColumns.size(); i++) {

	    FileColumn column = fileColumns.elementAt(i);
	    column.getSelectedIcons(selectedIcons);
	}
    }

    public void deselect() {

	for(int i = 0; i < fileColumns.size(); i++) {

	    FileColumn column = fileColumns.elementAt(i);

	    for(int j = 0; j < column.getNumRows(); j++) {

		FileIcon icon = column.getIcon(j);
		boolean selected = icon.isSelected();
		icon.setSelected(false);

		if(selected)
		    repaintIcon(icon);
	    }
	}
    }

    /**
     * Selects only the first icon with a matching name. Nothing else is deselected, and the cursor
     * and anchor do not move.
     */
    public void selectFile(String fileName) {

	for(int i = 0; i < fileColumns.size(); i++) {

	    FileColumn column = fileColumns.elementAt(i);

	    for(int j = 0; j < column.getNumRows(); j++) {

		FileIcon icon = column.getIcon(j);
		PsionFile file = icon.getFile();

		if(file.getName().equals(fileName)) {

		    icon.setSelected(true);
		    ensureVisible(icon);
		    repaintIcon(icon);
		    return;
		}
	    }
	}
    }

    public void selectAll() {

	for(int i = 0; i < fileColumns.size(); i++) {

	    FileColumn column = fileColumns.elementAt(i);
	    column.selectAll();
	}
	repaint();
    }

    public void setSortMethod(int sortMethod) {

	this.sortMethod = sortMethod;
    }

    public void setRepainting(boolean v) {

	repainting = v;
    }

    /**
     * Repaints only when the flag really changes, so the highlight border is drawn or erased once.
     */
    public void setDragSelected(boolean v) {

	if(dragSelected != v)
	    repaint();
	dragSelected = v;
    }

    public void repaint() {

	if(repainting)
	    super.repaint();
    }

    public void repaint(int x, int y, int width, int height) {

	if(repainting)
	    super.repaint(x, y, width, height);
    }

    /**
     * Skips the default clear, because paint fills the clip area with the background itself.
     */
    public void update(Graphics g) {

	paint(g);
    }

    public void paint(Graphics g) {

	Rectangle clip = g.getClipBounds();
	g.setColor(getBackground());
	g.fillRect(clip.x, clip.y, clip.width, clip.height);

	// The border is drawn 4 pixels wide around the visible viewport, placed at the scroll position
	// so it stays on screen while scrolling.
	if(dragSelected) {

	    Dimension d = getViewportSize();
	    Point p = getScrollPosition();

	    g.setColor(SystemColor.textHighlight);
	    int w = 4;
	    g.fillRect(p.x, p.y, d.width, w);
	    g.fillRect(p.x, p.y + d.height - w, d.width, w);
	    g.fillRect(p.x, p.y, w, d.height);
	    g.fillRect(p.x + d.width - w,  p.y, w, d.height);
	}
	g.setColor(getForeground());

	if(files == null)
	    return;

	int clipx1 = clip.x;
	int clipx2 = clip.x + clip.width;
	int x = 0;

	for(int i = 0; i < fileColumns.size(); i++) {

	    int x2 = x + FileIcon.size.width;

	    // A column is painted only if its left edge lies inside the clip, or the clip's left edge
	    // lies inside the column, so small repaints redraw just the affected columns.
	    if((clipx1 <= x && x <= clipx2) ||
	       (x <= clipx1 && clipx1 <= x2)) {

		FileColumn column = fileColumns.elementAt(i);
		column.paint(g, x, 0, this, sortMethod);
	    }
	    x += FileIcon.size.width;
	}
    }
}
