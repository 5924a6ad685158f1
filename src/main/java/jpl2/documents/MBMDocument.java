/*
 * Loads a multi-bitmap file by following a jump table. The next int gives the table's offset, and
 * the table holds a count followed by one offset per image. Each offset is parsed as a
 * PaintDataSection whose image is kept. The images can then be written as GIF, either one to a
 * stream or all of them into a folder.
 */
package jpl2.documents;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jpl2.common.Data;
import jpl2.convert.ImageWriter;
import jpl2.documents.sections.PaintDataSection;

/**
 * This represents a Multi-bitmap document.<br>
 * Use this as an example of how to create classes for specific file types.<br>
 * <br>
 * MBM files consist of:<br>
 * MBM Jump Table<br>
 * Sections<br>
 *
**/

public class MBMDocument extends StandardPsionDocument {
  /* ---------- Instance Fields ---------- */

  private Image[] images = null;
  private PaintDataSection[] paintDataSections = null;

  /* ---------- Constructors ---------- */

  public MBMDocument(Data data) throws IOException {
    super(data, DocType.MBM);

    int mbmJumpTableOffset = data.readInt();

    data.setOffset(mbmJumpTableOffset);

    final int tableLen = data.readInt();
    // Each table entry is four bytes, so more than length/4 entries cannot fit, and this check
    // also bounds the arrays allocated below.
    if (tableLen < 0 || tableLen > data.length() / 4) {
      throw new IOException("Invalid image count: "+tableLen);
    }
    paintDataSections = new PaintDataSection[tableLen];
    images = new Image[tableLen];

    for (int i = 0; i < tableLen; ++i) {
      final int sectionOffset = data.readInt();
      // Saves the position after the entry so that the next offset is read from the table once the
      // section has been parsed.
      final int offset = data.getOffset();
      data.setOffset(sectionOffset);
      final PaintDataSection sec = new PaintDataSection(data);
      images[i] = sec.getImage();
      paintDataSections[i] = sec;

      data.setOffset(offset);
    }
  }

  /* ---------- Methods ---------- */

  public Image[] getImages() {
    return images;
  }

  public boolean convertsToFolder(String format) {
    if (getImages().length > 1) { return true; }
    return false;
  }

  public void convertDocument(String format, OutputStream out) throws IOException {
    // Only the gif format is handled, and only the first image is written, so other formats write
    // nothing.
    if (format.equals("gif")) {
      Image[] images = getImages();
      if (images.length > 0) {
        ImageWriter.writeGIF(images[0], out);
      }
    }
  }

  public void convertDocument(String format, File out) throws IOException {
    if (format.equals("gif")) {
      Image[] images = getImages();

      for (int i = 0; i < images.length; i++) {
        Image image = images[i];

        // Files are named by index, so three images give image0.gif, image1.gif and image2.gif.
        File of = new File(out, "image"+i+".gif");
        try (OutputStream o = new BufferedOutputStream(new FileOutputStream(of))) {
          ImageWriter.writeGIF(image, o);
        }
      }
    }
  }
}
