/*
 * Shows a progress dialog for file transfers and performs the byte copying itself. The constructor
 * lays out an icon, four labels for name, size, speed and files remaining, a progress bar and a
 * stop button. Callers update it through setCurrentFile and setNumFiles, and call transfer, which
 * copies a stream in chunks while moving the bar and the speed label. Pressing stop, or answering
 * "no" to an overwrite query, sets the cancelled flag and hides the dialog, and transfer checks
 * that flag before each chunk.
 */
package jpl2.link.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.PsionFile;

/**
  *  A dialog box showing progress of file downloading
  *
  */
public class FileDownload {

  private Dialog dialog             = null;
  private Component currentFile     = null;
  private Component size            = null;
  private Component speed           = null;
  private Component numFiles        = null;
  private Component progress        = null;
  
  private Thread downloadThread   = null;
  private Image image             = null;
  private Icon icon               = null;

  private Frame frame = null;

  /**
   * When true, overwrite queries are skipped; it is set by setCheckOverwrite(false) or by a "yes
   * all" answer.
   */
  private boolean yesToAll = false;

  private boolean cancelled = false;

  private JPLToolkit tk = JPLToolkit.getToolkit();

  public FileDownload(Frame parent, String title) {
    dialog = tk.makeDialog(parent, title, false);

    frame = parent;

    progress    = tk.makeProgressBar();
    currentFile = tk.makeLabel("@res:label:calculatingFiles");

    size     = tk.makeLabel("");
    speed    = tk.makeLabel("");
    numFiles = tk.makeLabel("");

    Container iconPanel = tk.makePanel();
    icon = new Icon();
    iconPanel.add(icon);
    tk.add(dialog, iconPanel, "West");

    Container labels = tk.makePanel();
    labels.setLayout(new GridLayout(4, 1));
    labels.add(currentFile);
    labels.add(size);
    labels.add(speed);
    labels.add(numFiles);
    tk.add(dialog, labels, "Center");

    // This second Icon is a 28x28 blank spacer, because Icon.paint draws only for the instance
    // held in icon.
    tk.add(dialog, new Icon(), "East");

    Component stopButton = tk.makeButton("@res:button:stop", "stop", 
    new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        cancel();
      }
    });
    Container controlsPanel = tk.makePanel();
    controlsPanel.setLayout(new GridLayout(2, 1));
    Container buttonPanel = tk.makePanel();
    buttonPanel.add(stopButton);
    Container progressPanel = tk.makePanel();
    progressPanel.add(progress);
    controlsPanel.add(progressPanel);
    controlsPanel.add(buttonPanel);
    tk.add(dialog, controlsPanel, "South");
    tk.setCancelButton(dialog, stopButton);

    dialog.pack();
    tk.centreWindow(parent, dialog);
  }

  public FileDownload(Frame parent, boolean downloading) {
    this(parent, downloading ? "@res:title:downloading" : "@res:title:uploading");
  }

  public void setTitle(String title) {
    dialog.setTitle(Resources.translate(title));
    dialog.invalidate();
    dialog.pack();
  }

  public void setCheckOverwrite(boolean checkOverwrite) {
    yesToAll = !checkOverwrite;
  }

  public void reset() {
    tk.setText(currentFile, "@res:label:calculatingFiles");
    tk.setText(size, "");
    tk.setText(speed, "");
    tk.setText(numFiles, "");
    // Clearing the image makes the icon paint nothing until the next setCurrentFile.
    image = null;
    icon.repaint();

  }

  public void setProgressMax(int max) {
    tk.setProgressBarMax(progress, max);
  }

  public void setProgressValue(int value) {
    tk.setProgressBarValue(progress, value);
  }

  private int approxSpeed = 0;
  public void setSpeed(double ks) {
    // Speed is compared in tenths, so the label is redrawn only when it changes visibly: 3.14 and
    // 3.19 both give 31, and the second call returns early.
    int nspeed = (int)(ks * 10);
    if (nspeed == approxSpeed)
      return;
    approxSpeed = nspeed;
    tk.setText(speed, "@res:label:ks", new Object[]{new Double(ks)});
    speed.repaint();
  }

  public void setNumFiles(int num) {
    tk.setText(numFiles, "@res:label:filesRemaining", new Object[]{new Integer(num)});
    numFiles.repaint();
  }

  public void setCurrentFile(PsionFile file) {
    tk.setText(currentFile, file.getName());
    // Directories show no size and hide the progress bar.
    if (!file.isDirectory())
      tk.setText(size, "@res:label:fileSize", new Object[]{new Integer(file.getSize())});
    else
      tk.setText(size, "");
    image = Images.getIconImage(file);
    if (file.isDirectory())
      progress.setVisible(false);
    else
      progress.setVisible(true);
    dialog.repaint();
    icon.repaint();
  }

  /**
    *  Check if a file about to be downloaded to a PC will overwrite an existing file.
    *  This will show a dialog box and pause transfer of the file until a response
    *  is given
    */
  public void checkOverwrite(PsionFile file) {
    // Failures from exists or from the dialog are printed and swallowed, so the transfer goes on
    // as if there were no conflict.
    try {
      if (!yesToAll && file.exists()) {
        String path = file.getParent();
        showOverwriteDialog(path, file.getName());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void checkOverwrite(File file) {
    if (!yesToAll && file.exists()) {
      String path = file.getParent();
      showOverwriteDialog(path, file.getName());
    }
  }

  private Dialog overWriteDialog = null;
  public void showOverwriteDialog(String path, String fileName) {
    String msg = Resources.translate("@res:message:replaceFile", new Object[] {fileName, path});
    String title = Resources.translate("@res:title:replaceFile", new Object[] {fileName});
    String result = tk.doMultipleQueryDialog(frame, title, msg);
    // "yes all" suppresses later queries, "no" cancels the whole transfer, and any other answer
    // lets the transfer continue.
    if (result.equals("yes all"))
      yesToAll = true;
    else if (result.equals("no"))
      cancel();
  }

  public void setCurrentFile(File file) {
    tk.setText(currentFile, file.getName());
    if (!file.isDirectory())
      tk.setText(size, "@res:label:fileSize", new Object[]{new Long(file.length())});
    else
      tk.setText(size, "");
    image = Images.getImage(file.isDirectory() ? "folder.gif" : "generic.gif");
    if (file.isDirectory())
      progress.setVisible(false);
    else
      progress.setVisible(true);
    dialog.repaint();
    icon.repaint();
  }

  public void setCurrentFile(String fileName, long fileSize) {
    tk.setText(currentFile, fileName);
    tk.setText(size, "@res:label:fileSize", new Object[]{new Long(fileSize)});
    image = Images.getImage("generic.gif");
    progress.setVisible(true);
    dialog.repaint();
    icon.repaint();
  }

  public void show() {
    dialog.show();
  }

  private final byte[] buffer = new byte[2040];
  public void transfer(int length, InputStream input, OutputStream output)
    throws java.io.IOException 
  {
    setProgressMax(length);
    long start     = System.currentTimeMillis();
    int remaining = length;
    // Cancellation is checked only between chunks, so a chunk already read is still written, and
    // output is flushed either way.
    while (remaining > 0 && !isCancelled()) {
      // The lock keeps two transfers on the same instance from using the buffer at once.
      synchronized (buffer) {
        int read = input.read(buffer);
        // Running out of input before length bytes have arrived is an error.
        if (read < 0)
          throw new java.io.EOFException();
        remaining -= read;
        output.write(buffer, 0, read);
        int uploaded = length - remaining;
        setProgressValue(uploaded);
        long end      = System.currentTimeMillis();
        // Speed is in KB per second: 20480 bytes after 2000 ms gives 20480*1000/1024/2000 = 10.0.
        // The minimum of 1 ms avoids dividing by zero on a fast first chunk.
        long duration = Math.max(1, end - start);
        setSpeed((1000.0 * uploaded) / 1024.0 / duration);
      }
    }
    output.flush();
  }

  /**
   * Synchronized together with isCancelled, so the flag set from the stop button's listener is
   * seen by the thread running transfer.
   */
  synchronized public void cancel() {
    cancelled = true;
    dialog.setVisible(false);
  }

  synchronized public boolean isCancelled() {
    return cancelled;
  }

  /**
    *  This component paints the icon
    */
  class Icon extends Component {

    public Dimension getPreferredSize() {
      return new Dimension(28, 28);
    }

    public void paint(Graphics g) {
      if (image == null)
        return;
      // Only the instance stored in icon draws a white box with a black border and the image inset
      // by 2 pixels.
      if (icon == this) {
        g.setColor(Color.white);
        g.fillRect(0, 0, getSize().width-1, getSize().height-1);
        g.setColor(Color.black);
        g.drawRect(0, 0, getSize().width-1, getSize().height-1);
        g.drawImage(image, 2, 2, this);
      }
    }
  }
}
