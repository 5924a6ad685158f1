package jpl2.common.gui;

import java.awt.Component;

/**
 * This interface provides a facility for a class to make drag
 * and drop available for files.
 *
 *
 */
public interface DragDropFileController
{
  /**
   * Install this drag and drop controller upon a specified component.
   *
   * @param target The component on which to install.
   */
  public void install (Component target);
  
  /**
   * Add a DragFileListener to this controller.
   *
   * @param listener The listener to add.
   */
  public void addDragFileListener (DragFileListener listener);
  
  /**
   * Add a DropFileListener to this controller.
   *
   * @param listener The listener to add.
   */
  public void addDropFileListener (DropFileListener listener);
}
