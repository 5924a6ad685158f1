/*
 * Wraps a spreadsheet as a section document: it is either built blank with only an AppID section
 * naming Sheet.app, or parsed from data through SectionDocument's section table. Its preview fills
 * a Swing table with the first worksheet's cells and paints it onto the image.
 */
package jpl2.documents;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JTable;

import jpl2.common.Data;
import jpl2.documents.sections.AppIDSection;
import jpl2.documents.sections.Cell;
import jpl2.documents.sections.WorkbookSection;
import jpl2.documents.sections.Worksheet;

/**
 * This represents the spreadsheet document.
 *
 */
public class SheetDocument extends SectionDocument {
  public SheetDocument() {
    super(DocType.SHEET);
    storeSection(AppIDSection.ID,
    		new AppIDSection(DocType.SHEET.getUid3(), "Sheet.app"));
  }
  public SheetDocument(Data data) throws IOException {
    super(data, DocType.SHEET);
  }

  public WorkbookSection getWorkbookSection() {
    return (WorkbookSection) findSectionFromID(WorkbookSection.ID);
  }
  @Override
  public void preview(BufferedImage img) {
	  WorkbookSection book = getWorkbookSection();
	  Worksheet sheet = book.getWorksheets()[0];
	  Dimension size = sheet.calculateSize();
	  Cell[] cells = sheet.getCells();
	  // Rows come from the sheet's height and columns from its width, so every cell's row and
	  // column must lie inside that size for setValueAt.
	  JTable table = new JTable(size.height, size.width);
	  table.setSize(img.getWidth(),img.getHeight());
	  for (int i=0; i<cells.length; i++) {
		  Cell cell = cells[i];
		  table.setValueAt(cell.getValue(), cell.getRow(), cell.getColumn());
	  }
	  Graphics g = img.getGraphics();
	  table.paint(g);
	  g.dispose();
  }
}
