/*
 * Draws one file entry of the browser in a 128x32 cell: the icon at offset (4,4) and a label
 * starting 30 pixels in. The label is fitted into 98 pixels, and wraps onto a second line when it
 * is too long. A FileIcon keeps the file, its grid row and column, and selected and in-use flags
 * that callers set. paint reads these flags to choose highlighting, bold text and a grey backdrop
 * for hidden files. The icon image is fetched once, in the constructor, through Images. The sort
 * mode passed to paint decides whether a second line shows the date or the size.
 */
package jpl2.link.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.text.DateFormat;
import java.util.Date;

import jpl2.common.Resources;
import jpl2.link.PsionFile;

public class FileIcon {


	/**
	 * One shared short-style date formatter, used for the second label line when sorting by date.
	 */
	private static DateFormat dateFormat=DateFormat.getDateInstance(DateFormat.SHORT);

	/**
	 * Label drawn in place of ".." for the parent-directory entry, and only while that entry is
	 * selected.
	 */
	private static String closeString=Resources.translate("@res:label:closeEpocFolder");
	private PsionFile file=null;
	private boolean selected=false;
	private boolean inUse=false;

	private int row=0;
	private int column=0;



	/**
	 * Cell size shared with callers; the drag image uses it too. The text area is size.width-30 =
	 * 98 pixels wide.
	 */
	public static final Dimension size=new Dimension(128,32);

	private Image icon=null;

 	//=======================================================================

	/************************************************************
	* Constructor
	***********************************************************/
	public FileIcon(PsionFile file,int row, int column) {
		this.file=file;
		this.row=row;
		this.column=column;
		// get icon, calling Images.getIconImage(), which will call getImage and register it with images
		icon=Images.getIconImage(file);

	}

	/************************************************************
	* setInUse
	***********************************************************/
	public void setInUse(boolean inUse) {
		this.inUse=inUse;
	}

	/************************************************************
	* Get Row this occupies
	***********************************************************/
	public int getRow() {
		return row;
	}

	/************************************************************
	* Get Column this occupies
	***********************************************************/
	public int getColumn() {
		return column;
	}


	/************************************************************
	* Get PsionFile
	***********************************************************/
	public PsionFile getFile() {
		return file;
	}


	/************************************************************
	* Called from PsionBrowserPane
	***********************************************************/
	public boolean isSelected() {
		return selected;
	}

	/************************************************************
	* setSelected
	***********************************************************/
	public void setSelected(boolean selected) {
		this.selected=selected;
	}


	/************************************************************
	* drawString
	***********************************************************/
	public void drawString(Graphics g, String string, int x, int y) {

		FontMetrics fm;
  		int textwidth;
  		int height;


  		fm=g.getFontMetrics();
  		textwidth=fm.stringWidth(string);
  		height=fm.getHeight();

 		g.setColor(Color.black);

		// Text must be strictly narrower than this 98-pixel width to go on one line.
		int width=((size.width-30));

		if (textwidth<width) {
			if (selected) {
				g.setColor(Color.black);
				// The highlight starts 2 pixels left of the text and is 4 pixels wider than it.
				// Its top is the baseline minus the ascent, so it covers exactly one line height.
				g.fillRect(x+28,y+20-fm.getAscent(),textwidth+4,height);
				g.setColor(Color.white);

			}
			g.drawString(string,x+30,y+20);

			return;
		}

		// text is too long. need to split

		char[] chars=string.toCharArray();

		int splitPtr=0;
		// lastIndexOf searches strictly before the current split, so each pass moves left.
		// Example: "My long name" has spaces at 2 and 7. The first search finds 7; if the first 7
		// chars are too wide, the next search from 6 finds 2.
		int split=chars.length-1;
		int lastSpace=-1;

		// prefer splitting at the last space that fits
		while ((lastSpace=string.lastIndexOf(' ',split-1))!=-1) {
			split=lastSpace;
			textwidth=fm.charsWidth(chars,0,split);
			if (textwidth<width) {
				break;

			}
		}

		// Finds the longest prefix, up to split, that fits. This covers names with no space and a
		// space split that is still too wide. When the space prefix already fit, i=split succeeds
		// at once. If nothing fits, splitPtr stays 0 and the first line is empty.
		for (int i=split;i>=0;i--) {
			textwidth=fm.charsWidth(chars,0,i);
			if (textwidth<width) {
				splitPtr=i;
				break;
			}
		}


		String s1=new String(chars,0,splitPtr);
		// Skips the space at the break so that the second line does not start with it.
		if (chars[splitPtr]==' ') splitPtr++;
		// The second line is not measured; the clip set in paint cuts off any overflow.
		String s2=new String(chars,splitPtr,chars.length-splitPtr);

		draw2Lines(g,s1,s2,x,y);
	}


	/************************************************************
	* draw2lines
	* draw two strings underneath one another.
	***********************************************************/
	public void draw2Lines(Graphics g, String string1, String string2, int x, int y) {
		FontMetrics fm=g.getFontMetrics();


		int x2=x+30;
		// The first baseline sits at y+ascent so the text touches the top of the cell. The second
		// line goes one line height lower.
		int y2=y+fm.getAscent();


		// The highlight spans the wider of the two lines and is two line heights tall.
		int textwidth=Math.max(fm.stringWidth(string1),fm.stringWidth(string2));

		g.setColor(Color.black);

		if (selected) {
			g.fillRect(x2-2,y2-fm.getAscent(),textwidth+4,2*fm.getHeight());
			g.setColor(Color.white);

		}

		g.drawString(string1, x2, y2);

		y2+=fm.getHeight();

		g.drawString(string2,x2,y2);




	}

	/************************************************************
	* paint
	***********************************************************/
	public void paint(Graphics g,int x, int y,ImageObserver observer) {
		// With no sort mode given, only the name is drawn.
		paint(g,x,y,observer,PsionFileBrowser.SORT_BY_NAME);
	}


	/************************************************************
	* paint
	***********************************************************/
	public void paint(Graphics g,int x, int y,ImageObserver observer,int sortMethod) {
		String name=file.getName();
		boolean isDirectory=file.isDirectory();

		// The ".." entry never gets the hidden backdrop. The previous colour is restored only if
		// there was one.
		if (!(isDirectory && name.equals("..")) && file.isHidden()) {
			// draw light grey rectangle behind the icon
			Color col=g.getColor();
			g.setColor(Color.lightGray);
			g.fillRect(x+4,y+4,24,24);
			if (col!=null) g.setColor(col);
		}

		Font font=null;
		// In-use files are drawn bold; the old font is kept in font and restored at the end of
		// paint.
		if (!(isDirectory && name.equals("..")) && inUse) {
			font=g.getFont();
			Font f=new Font(font.getFamily(),Font.BOLD,font.getSize());
			g.setFont(f);
		}
		// paint icon
		g.drawImage(icon,x+4,y+4,observer);
		if (isDirectory) {
			// Directories always show the name alone, never a date or size.
			sortMethod=PsionFileBrowser.SORT_BY_NAME;
			if (name.equals("..")) {
				// only display it if selected...
				if (!selected) return;
				name=closeString;
			}
		}

		Rectangle clip=g.getClipBounds();
		// clipRect intersects with any existing clip. The old clip is restored afterwards so later
		// cells are not clipped to this one.
		g.clipRect(x,y,size.width,size.height);

		// write icon name
		switch (sortMethod) {
			// Name and type show the name only, date adds the modified date and size adds the size.
			// Any other value draws no text.
			case PsionFileBrowser.SORT_BY_NAME:
			case PsionFileBrowser.SORT_BY_TYPE:
				drawString(g, name, x, y);
				break;
			case PsionFileBrowser.SORT_BY_DATE:
				draw2Lines(g,name,dateFormat.format(new Date(file.getModified())),x,y);
				break;
			case PsionFileBrowser.SORT_BY_SIZE:
				draw2Lines(g, name, file.getSize()+"", x, y);
				break;
		}


		g.setClip(clip);
		if (font!=null) g.setFont(font);





	}



}
