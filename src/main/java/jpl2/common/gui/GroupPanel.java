/*
 * Draws a titled, etched border around a panel of grouped controls, reserving room for it through
 * insets so the layout keeps children inside the frame.
 */
package jpl2.common.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;

/**
 * This class is for groups of controls.
 *
 */
public class GroupPanel extends Panel
{
  /**
   * The label text for this group panel.
   */
  private String label = null;
  
  /**
   * Create a GroupPanel with a specified label.
   *
   * @param label The label for this GroupPanel.
   */
  public GroupPanel (String label)
  {
    this.label = label;
  }
  
  public Insets getInsets ()
  {
    FontMetrics metrics;
    int height;
    
    // Each side gets one font line height, e.g. 16 pixels on all four sides for a 16 pixel line.
    metrics = getFontMetrics(getFont());
    height = metrics.getHeight();
    return (new Insets(height, height, height, height));
  }
  
  public void paint (Graphics g)
  {
    FontMetrics metrics;
    int width, height, ascent;
    Rectangle mainArea, textArea;
    Dimension size;
    
    metrics = g.getFontMetrics();
    width = metrics.stringWidth(label);
    height = metrics.getHeight();
    ascent = metrics.getMaxAscent();
    size = getSize();
    textArea = new Rectangle(height, 0, width + 10, height);
    // Inset by half a line height so the border runs through the middle of the title row; with
    // height 16 and a 200 by 100 panel this gives (8, 8, 184, 84).
    mainArea = new Rectangle(height / 2, height / 2,
                             size.width - height,
                             size.height - height);
    g.setColor(getBackground());
    g.fillRect(0, 0, size.width, size.height);
    g.draw3DRect(mainArea.x, mainArea.y,
                 mainArea.width, mainArea.height, false);
    g.draw3DRect(mainArea.x + 1, mainArea.y + 1,
                 mainArea.width - 2, mainArea.height - 2, true);
    if (!label.equals(""))
    {
      g.setColor(getBackground());
      // Filling the title box first erases the border under it; the text sits 5 pixels in, with
      // its baseline at the maximum ascent.
      g.fillRect(textArea.x, textArea.y, textArea.width, textArea.height);
      g.setColor(getForeground());
      g.drawString(label, textArea.x + 5, ascent);
    }
  }
}
