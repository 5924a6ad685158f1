package jpl2.common.gui;

import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;

/**
 * This interface provides a mechanism to start a drag of a file
 * or set of files.
 *
 *
 */
public interface DragFileListener
{
  /**
   * Obtain an image to use when the user drags a drag.
   *
   * @return An image.
   */
  public BufferedImage getDragImage ();
  
  /**
   * Check whether the specified point can begin a drag.
   *
   * @param  xPos The x position of the point to check.
   * @param  yPos The y position of the point to check.
   *
   * @return True if the specified point can begin a drag.
   */
  public boolean dragStarted (int xPos, int yPos);
  
  /**
   * Obtain a transferable object from which the DnD system will extract
   * information.
   *
   * @return The Transferable for drag and drop.
   */
  public Transferable getTransferableDragData ();
}
