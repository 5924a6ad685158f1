package jpl2.common.gui;

import java.io.File;

/**
 * This interface provides a mechanism for accepting files which
 * are dropped onto an object.
 *
 *
 */
public interface DropFileListener
{
  /**
   * Indicate either that files can be dragged onto this object or
   * that the drag has left the object.
   *
   * @param highlighted A flag indicating whether the object
   *                    should be highlighted.
   */
  public void setHighlighted (boolean highlighted);
  
  /**
   * Receive a drop of files.
   *
   * @param x      The x position where the drop occured.
   * @param y      The y position where the drop occured.
   * @param files  The list of files dropped.
   */
  public void drop (int x, int y, File[] files);
}
