package jpl2.documents;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import jpl2.common.Data;

/**
 * Represents a single application or data file.<br>
**/

public interface PsionDocument {
    /* ---------- Methods ---------- */

  public DocType getDocType();

  public String getName(); //What to call the exported file minus the extension
  /**
   * Sets the value getName returns: the export file name without its extension.
   */
  public void setName(String name);

  /** Write to a Data buffer **/
  public void toData(Data data) throws IOException;

  /**
   * Writes the document as XML to the given stream.
   */
  public void toXML(OutputStream out) throws IOException;

  /**
   * Draws a preview of the document onto the given image.
  **/
  public void preview(BufferedImage img);

}
