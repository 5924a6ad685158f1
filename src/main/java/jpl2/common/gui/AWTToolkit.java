/*
 * Builds and operates the program's widgets with plain AWT classes, filling in the toolkit hooks
 * that JPLToolkit declares. Widgets are handed back as Component, Container or Object, and the
 * other methods cast them back to the AWT class they expect, so each one must receive a value made
 * by the matching factory here. Frames made here share one window count that ends the process when
 * the last frame closes. File dialogs are created on first use and kept, so later calls reuse the
 * same dialog with a new title.
 */
package jpl2.common.gui;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.SystemColor;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * This class is the AWT implementation of the JPLToolkit class.
 *
 */
public class AWTToolkit extends JPLToolkit
{
  /**
   * The dialog for choosing folders.
   */
  private FileDialog chooseFolder = null;

  /**
   * The dialog for saving files.
   */
  private FileDialog saveFile = null;

  /**
   * The dialog for opening files.
   */
  private FileDialog openFile = null;

  /**
   * The number of open windows.
   */
  private int windowCount = 0;

  /**
   * Every frame made here counts as an open window; closing one through the window system disposes
   * it and lowers the count, and the process exits once a closed frame leaves the count at zero or
   * below.
   */
  protected Frame makeFrameImp ()
  {
    Frame frame = new Frame();
    frame.addWindowListener(new WindowAdapter()
                            {
                              public void windowClosing (WindowEvent we)
                              {
                                // windowClosed follows from this dispose and checks the count, so
                                // lowering it in this handler is what lets the last frame end the
                                // process.
                                we.getWindow().dispose();
                                // Every update and read of windowCount locks the same object, the
                                // one getToolkit() returns, so frames made and closed on different
                                // threads share one count.
                                synchronized (getToolkit())
                                {
                                  windowCount--;
                                }
                              }
                              public void windowClosed (WindowEvent we)
                              {
                                synchronized (getToolkit())
                                {
                                  if (windowCount <= 0)
                                  {
                                    System.exit(0);
                                  }
                                }
                              }
                            });
    // Counted at creation, not when shown, so a frame that is made but never closed keeps the
    // count above zero.
    synchronized (getToolkit())
    {
      windowCount++;
    }
    return (frame);
  }
  
  protected Dialog makeDialogImp (Frame parent, boolean modal)
  {
    return (new Dialog(parent, modal));
  }
  
  public void add (Window w, Component c)
  {
    w.add(c);
  }
  
  public void add (Window w, Component c, Object constraints)
  {
    w.add(c, constraints);
  }
  
  public void setLayout (Window w, LayoutManager l)
  {
    w.setLayout(l);
  }
  
  public Container makePanel ()
  {
    return (new Panel());
  }
  
  protected Container makeGroupPanelImp (String title)
  {
    return (new GroupPanel(title));
  }
  
  /**
   * The listener sees the action command, not the visible text, in its ActionEvent, so the caption
   * can change without changing how clicks are handled.
   */
  protected Component makeButtonImp (String text, String action,
                                     ActionListener listener)
  {
    Button button = new Button(text);
    button.setActionCommand(action);
    button.addActionListener(listener);
    return (button);
  }
  
  public void setDefaultButton (Dialog dialog, Component button)
  {
    setButtonKey(dialog, button, KeyEvent.VK_ENTER);
  }
  
  public void setCancelButton (Dialog dialog, Component button)
  {
    setButtonKey(dialog, button, KeyEvent.VK_ESCAPE);
  }
  
  /**
   * Attaches the listener to the component and, depth first, to every descendant present now, so
   * the key works wherever focus sits; components added afterwards do not get it, so contents
   * should be in place before a default or cancel button is set.
   */
  private void addKeyListener (Component c, KeyListener kl)
  {
    Component[] cs;
    
    c.addKeyListener(kl);
    if (c instanceof Container)
    {
      cs = ((Container)c).getComponents();
      for (int i = 0; i < cs.length; i++)
      {
        addKeyListener(cs[i], kl);
      }
    }
  }
  
  /**
   * The button must be an AWT Button, since it is cast here; the adapter clicks it when keyCode is
   * released with no modifier held.
   */
  public void setButtonKey (Dialog dialog, Component button,
                            int keyCode)
  {
    ButtonKeyAdapter adapter =
      new ButtonKeyAdapter((Button)button, keyCode);
    addKeyListener(dialog, adapter);
  }
  
  public void setDefaultButton (Frame frame, Component button)
  {
    setButtonKey(frame, button, KeyEvent.VK_ENTER);
  }
  
  public void setCancelButton (Frame frame, Component button)
  {
    setButtonKey(frame, button, KeyEvent.VK_ESCAPE);
  }
  
  public void setButtonKey (Frame frame, Component button,
                            int keyCode)
  {
    ButtonKeyAdapter adapter =
      new ButtonKeyAdapter((Button)button, keyCode);
    addKeyListener(frame, adapter);
  }
  
  protected Component makeLabelImp (String text, int horizontalAlignment)
  {
    return (new Label(text, horizontalAlignment));
  }
  
  /**
   * Buttons change their caption and labels their text; any other component is cast to
   * TextComponent, so passing another kind throws a ClassCastException.
   */
  public void setTextImp (Component c, String text)
  {
    Label label;
    
    if (c instanceof Button)
    {
      ((Button)c).setLabel(text);
    } else if (c instanceof Label)
    {
      label = (Label)c;
      label.setText(text);
      // A label's preferred size follows its text, so it is invalidated and its parent revalidated
      // to lay it out again; the label must already have a parent, since getParent() is used
      // directly.
      label.invalidate();
      label.getParent().validate();
    } else
    {
      ((TextComponent)c).setText(text);
    }
  }
  
  public Object makeMenuBar ()
  {
    return (new MenuBar());
  }
  
  public void setMenuBar (Frame frame, Object menuBar)
  {
    frame.setMenuBar((MenuBar)menuBar);
  }
  
  protected Object makeMenuImp (String label)
  {
    return (new Menu(label));
  }
  
  public void addSeparator (Object menu)
  {
    ((Menu)menu).addSeparator();
  }
  
  public void removeAll (Object menu)
  {
    ((Menu)menu).removeAll();
  }
  
  public void addMenu (Object menuBar, Object menu)
  {
    ((MenuBar)menuBar).add((Menu)menu);
  }
  
  public void setHelpMenu (Object menuBar, Object menu)
  {
    ((MenuBar)menuBar).setHelpMenu((Menu)menu);
  }
  
  /**
   * A null shortcut gives a plain item; otherwise the shortcut is bound at construction.
   */
  protected Object makeMenuItemImp (String label, MenuShortcut s,
                                    String action, ActionListener listener)
  {
    MenuItem item;
    
    if (s != null)
    {
      item = new MenuItem(label, s);
    } else
    {
      item = new MenuItem(label);
    }
    item.addActionListener(listener);
    item.setActionCommand(action);
    return (item);
  }
  
  public void addMenuItem (Object menu, Object menuItem)
  {
    ((Menu)menu).add((MenuItem)menuItem);
  }
  
  public void setEnabled (Object menuItem, boolean enabled)
  {
    ((MenuItem)menuItem).setEnabled(enabled);
  }
  
  public Container makeScrollPane (Component contents)
  {
    ScrollPane scrollPane = new ScrollPane();
    scrollPane.add(contents);
    return (scrollPane);
  }
  
  public Dimension getViewportSize (Container scrollpane)
  {
    return (((ScrollPane)scrollpane).getViewportSize());
  }
  
  public Point getScrollPosition (Container scrollpane)
  {
    return (((ScrollPane)scrollpane).getScrollPosition());
  }
  
  public void setScrollPosition (Container scrollpane, int x, int y)
  {
    ((ScrollPane)scrollpane).setScrollPosition(x, y);
  }
  
  /**
   * Items appear in array order; a null listener is simply not added, but the items array must not
   * be null.
   */
  public Component makeChoice (String[] items, ItemListener itemListener)
  {
    Choice choice = new Choice();
    for (int i = 0; i < items.length; i++)
    {
      choice.add(items[i]);
    }
    if (itemListener != null) choice.addItemListener(itemListener);
    return (choice);
  }
  
  public void setChoiceItems (Component choice, String[] items)
  {
    Choice awtChoice = (Choice)choice;
    // Replaces the whole item list while the listeners already attached to this Choice stay in
    // place.
    awtChoice.removeAll();
    for (int i = 0; i < items.length; i++)
    {
      awtChoice.add(items[i]);
    }
  }
  
  public Component makeList (String[] items, ItemListener itemListener)
  {
    List list = new List();
    for (int i = 0; i < items.length; i++)
    {
      list.add(items[i]);
    }
    if (itemListener != null) list.addItemListener(itemListener);
    return (list);
  }
  
  public void setListItems (Component list, String[] items)
  {
    List awtList = (List)list;
    awtList.removeAll();
    for (int i = 0; i < items.length; i++)
    {
      awtList.add(items[i]);
    }
  }
  
  /**
   * Selects the first item whose text equals the given one, searching a Choice or otherwise
   * treating the component as a List; with no match, or a null item, the selection is left
   * unchanged.
   */
  public void setSelected (Component choice, String item)
  {
    if (choice instanceof Choice)
    {
      Choice ch = (Choice)choice;
      for (int i = 0; i < ch.getItemCount(); i++)
      {
        String itemi = ch.getItem(i);
        if (itemi.equals(item))
        {
          ch.select(i);
          return;
        }
      }
    } else
    {
      List list = (List)choice;
      for (int i = 0; i < list.getItemCount(); i++)
      {
        String itemi = list.getItem(i);
        if (itemi.equals(item))
        {
          list.select(i);
          break;
        }
      }
    }
  }
  
  /**
   * Reads through ItemSelectable so it works for both Choice and List; for a multi-select list
   * only the first selected item is returned, and null means nothing is selected.
   */
  public String getSelected (Component choice)
  {
    Object[] selected = ((ItemSelectable)choice).getSelectedObjects();
    if ((selected == null) || (selected.length == 0))
    {
      return (null);
    } else
    {
      return ((String)selected[0]);
    }
  }
  
  /**
   * Returns -1 when nothing is selected (for a List, also when several items are).
   */
  public int getSelectedIndex (Component choice)
  {
    if (choice instanceof Choice)
    {
      return (((Choice)choice).getSelectedIndex());
    } else
    {
      return (((List)choice).getSelectedIndex());
    }
  }
  
  public Component makeProgressBar ()
  {
    return (new ProgressBar());
  }
  
  public void setProgressBarMax (Component progressBar, int max)
  {
    ((ProgressBar)progressBar).setMaxValue(max);
  }
  
  public void setProgressBarValue (Component progressBar, int value)
  {
    ((ProgressBar)progressBar).setValue(value);
  }
  
  public Component makeTextField (String text, int columns,
                                  TextListener listener)
  {
    TextField textField = new TextField(text, columns);
    // Uses the platform's text background colour so the field looks like other text inputs instead
    // of taking its container's background.
    textField.setBackground(SystemColor.text);
    if (listener != null) 
    {
      textField.addTextListener(listener);
    }
    return (textField);
  }
  
  public void setEditable (Component textField, boolean editable)
  {
    ((TextField)textField).setEditable(editable);
  }
  
  public String getText (Component textField)
  {
    return (((TextField)textField).getText());
  }
  
  protected Component makeCheckBoxImpl (String label,
                                        ItemListener listener)
  {
    // A null label yields an unlabelled checkbox.
    Checkbox checkBox =
      (label != null) ? new Checkbox(label) : new Checkbox();
    if (listener != null) 
    {
      checkBox.addItemListener(listener);
    }
    return (checkBox);
  }
  
  public boolean getCheckBoxState (Component checkBox)
  {
    return (((Checkbox)checkBox).getState());
  }
  
  public void setCheckBoxState (Component checkBox, boolean state)
  {
    ((Checkbox)checkBox).setState(state);
  }
  
  /**
   * Folder choosing is offered only when the mrj.version system property is set, which is what
   * enables the path in chooseFolderImp.
   */
  public boolean canChooseFolders ()
  {
    if (System.getProperty("mrj.version") != null) return (true);
    return (false);
  }
  
  protected File chooseFolderImp (Frame parent, String title)
  {
    String dir;
    
    if (canChooseFolders())
    {
      // The dialog is built once and reused, so its parent is the frame from the first call; later
      // calls only change its title.
      if (chooseFolder == null)
      {
        // Mode 3 selects folders on the Mac runtime
        chooseFolder = new FileDialog(parent, title, 3);
      }
      chooseFolder.setTitle(title);
      centreWindow(parent, chooseFolder);
      // The FileDialog is modal, so show() returns only after the user dismisses it and the
      // results read next reflect that choice.
      chooseFolder.show();
      dir = chooseFolder.getDirectory();
      // A null file name means the user cancelled; when confirmed, only the directory is returned
      // as the chosen folder.
      if ((chooseFolder.getFile() != null) && (dir != null))
      {
        return (new File(dir));
      }
    }
    return (null);
  }
  
  protected File chooseSaveFileImp (Frame parent, String title,
                                    String fileName)
  {
    String dir, file;
    
    // Created on first use and kept, as with chooseFolder, so its parent is fixed by the first
    // call.
    if (saveFile == null)
    {
      saveFile = new FileDialog(parent, title, FileDialog.SAVE);
    }
    saveFile.setTitle(title);
    // Sets the suggested name on each call, replacing whatever name the reused dialog held from a
    // previous save.
    saveFile.setFile(fileName);
    centreWindow(parent, saveFile);
    saveFile.show();
    dir = saveFile.getDirectory();
    file = saveFile.getFile();
    // When the dialog is cancelled these come back null and the result is null; otherwise
    // directory and name are joined into one File.
    if ((file != null) && (dir != null))
    {
      return (new File(dir, file));
    }
    return (null);
  }
  
  protected File chooseOpenFileImp (Frame parent, String title)
  {
    String dir, file;
    
    if (openFile == null)
    {
      openFile = new FileDialog(parent, title, FileDialog.LOAD);
    }
    openFile.setTitle(title);
    centreWindow(parent, openFile);
    openFile.show();
    dir = openFile.getDirectory();
    file = openFile.getFile();
    // Same cancel rule as saving: null unless both directory and file name came back.
    if ((file != null) && (dir != null))
    {
      return (new File(dir, file));
    }
    return (null);
  }
}
