/*
 * Holds one column of FileIcon rows, each FileIcon.size.height pixels tall, and paints, hit-tests
 * and selects them in insertion order.
 */
package jpl2.link.gui;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Vector;

public class FileColumn {

  private Vector fileIcons = new Vector();

  public void clear(){ 
    fileIcons.removeAllElements();
  }
  
  public void addFileIcon(FileIcon icon){
    fileIcons.addElement(icon);
  }
  
  public int getNumRows() {
    return fileIcons.size();
  }

  public FileIcon getIcon(int i) {
    return (FileIcon)fileIcons.elementAt(i);
  }

  // y is 0 based
  public FileIcon getIconAt(int y) {
    // The pixel offset becomes a row index: if rows were 20 pixels tall, y=45 would give row 2,
    // and rows past the end return null.
    y /= FileIcon.size.height;
    if (y >= 0 && y < fileIcons.size())
      return (FileIcon)fileIcons.elementAt(y);
    return null;
  }

  public void paint(Graphics g, int x, int y, ImageObserver observer, int sortMethod) {
    for(int i = 0; i < fileIcons.size(); i++){
      FileIcon icon = (FileIcon)fileIcons.elementAt(i);
      icon.paint(g, x, y, observer, sortMethod);
      // Rows are stacked downward from the given y.
      y+=FileIcon.size.height;
    }
  }

  public void deselect() {
    for (int i = 0; i < fileIcons.size(); i++) {
      FileIcon icon = (FileIcon)fileIcons.elementAt(i);
      icon.setSelected(false);
    }
  }

  public void selectAll() {
    for (int i = 0; i < fileIcons.size(); i++) {
      FileIcon icon = (FileIcon)fileIcons.elementAt(i);
      icon.setSelected(true);
    }
  }

  /**
   * Appends selected icons to the caller's vector without clearing it, skipping the
   * parent-directory entry "..".
   */
  public void getSelectedIcons(Vector icons) {
    for (int i = 0; i < fileIcons.size(); i++) {
      FileIcon icon = (FileIcon)fileIcons.elementAt(i);
      if (icon.isSelected()) { // Can't be '..'
        if (!icon.getFile().getName().equals(".."))
          icons.addElement(icon); 
      }
    }
  }
}
