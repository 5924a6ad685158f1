/*
 * Wraps a set of sections with no file header, typed by an all-zero DocType, and writes back only
 * its sections. The preview prefers a sketch image, then the first worksheet of a workbook
 * rendered as a JTable, and otherwise falls back to the superclass preview.
 */
package jpl2.documents;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JTable;

import jpl2.common.Data;
import jpl2.documents.sections.Cell;
import jpl2.documents.sections.SketchSection;
import jpl2.documents.sections.WorkbookSection;
import jpl2.documents.sections.Worksheet;

/**
 * This handles an "embedded document", a document that only stores sections.<br>
 * <br>
**/

public class EmbeddedDocument extends SectionDocument {
  /**
   * All-zero UIDs have a checksum of 0, so the four-argument constructor prints no mismatch
   * warning.
   */
  private static final DocType DOC_TYPE = new DocType(0x00, 0x00, 0x00, 0x00);

  /* ---------- Constructors ---------- */

  public EmbeddedDocument() {
    super(DOC_TYPE);
  }

  public EmbeddedDocument(final Data data) throws IOException {
    super(DOC_TYPE);

    readSections(data);
  }

  /* ---------- Methods ---------- */

  public void toData(Data data) throws IOException {
    sectionsToData(data, false);
  }

  public void preview(BufferedImage img) {
    Graphics g = img.getGraphics();

    if (hasSection(SketchSection.ID)) {
      final SketchSection sketchSection = (SketchSection)findSectionFromID(SketchSection.ID);
      g.drawImage(sketchSection.getImage(), 0, 0, this);
    }
    else if (hasSection(WorkbookSection.ID)) {
      final WorkbookSection workbook = (WorkbookSection)findSectionFromID(WorkbookSection.ID);
      final Worksheet worksheet = workbook.getWorksheets()[0]; //First worksheet

      final Dimension size = worksheet.calculateSize();

      final Cell[] cells = worksheet.getCells();

      // Rows come from the worksheet's calculated height and columns from its width, and each cell
      // is placed at its own row and column.
      JTable table = new JTable(size.height, size.width);

      table.setSize(img.getWidth(), img.getHeight());

      for (int i = 0; i < cells.length; i++) {
        Cell cell = cells[i];

        table.setValueAt(cell.getValue(), cell.getRow(), cell.getColumn());
      }

      table.paint(g);
    }
    else {
      super.preview(img);
    }

    // The Graphics is disposed once, after whichever of the three branches ran.
    g.dispose();
  }
}
