/*
 * Parses a block-structured data document: the BlockDocument constructor hands the block IDs and
 * offsets to readBlocks, which finds the block with ID 0x1000012e, reads the table definitions
 * from the block it points to, and builds the table data from block 2 using the first definition.
 * The results are exposed through getTableDefs and getTableData, and preview paints the records
 * into a JTable, falling back to the superclass preview when no table data was read.
 */
package jpl2.documents;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JTable;

import jpl2.common.Data;
import jpl2.documents.data.Field;
import jpl2.documents.data.Record;
import jpl2.documents.data.TableData;
import jpl2.documents.data.TableDef;

/**
 * This represents a data document.<br>
**/

public class DataDocument extends BlockDocument {

  /**
   * Assigned by readBlocks while the superclass constructor is still running. Neither field has an
   * initializer because Java runs field initializers after super() returns, and one would
   * overwrite the values just read. Both stay null when no 0x1000012e block exists.
   */
  private TableDef[] tableDefs;

  /* ---------- Instance Fields ---------- */

  private TableData tableData;

  /* ---------- Constructors ---------- */

  public DataDocument(final Data data) throws IOException {
    super(data, DocType.DATA);
  }

  public DataDocument(final Data data, final DocType type) throws IOException {
    super(data, type);
  }

  /* ---------- Methods ---------- */

  /**
   * Read the blocks from the document.<br>
   * <br>
   * The block 0x1000012e holds the index of the block with the table definitions.
   * That block is checked for the ID 0x10000069, the table definitions are read from it,
   * and then the table data is read using the first table definition.
  **/
  protected void readBlocks(final int[] blockIDs, final int[] blockOffsets, final Data data) throws IOException {
    // Stays -1 unless a 0x1000012e block is seen, and if several exist the last one wins. A stored
    // 1-based index of 3 gives 2 here, while a stored 0 gives -1 and is treated as if no block
    // were found.
    int blockDefsIndex = -1;

    for (int i = 0; i < blockIDs.length; ++i) {
      final int id = blockIDs[i];

      data.setOffset(blockOffsets[i]);
      switch (id) {
        case 0x1000012e: {
                           data.readMysteryLength();
                           blockDefsIndex = data.readInt() - 1;
                           break;
                         }
      }
    }

    if (blockDefsIndex == -1) {
      return;
    }
    if (blockDefsIndex < 0 || blockDefsIndex >= blockOffsets.length) {
      throw new IOException("Invalid block index: "+blockDefsIndex);
    }

    data.setOffset(blockOffsets[blockDefsIndex]);

    data.readMysteryLength();
    final int docDefsID = data.readInt();
    if (docDefsID != 0x10000069) {
      System.err.println("ID does not match for table storage: "+Integer.toHexString(docDefsID));
    }
    data.skipBytes(5);
    final int numTables = data.readExtendedLength();
    if (numTables < 1 || numTables > data.length()) {
      throw new IOException("Invalid table count: "+numTables);
    }
    // Table data is always read from block 2, so at least three blocks are required.
    if (blockOffsets.length <= 2) {
      throw new IOException("Missing table data block");
    }

    tableDefs = new TableDef[numTables];

    // Each TableDef consumes its bytes from the current offset, so the definitions are read back
    // to back in order.
    for (int j = 0; j < numTables; ++j) {
      tableDefs[j] = new TableDef(data);
    }

    //Load the table data...
    data.setOffset(blockOffsets[2]);

    // Only the first table definition is used, so data for any further tables is not loaded.
    tableData = new TableData(data, blockOffsets, tableDefs[0]);
  }


  public TableData getTableData() {
    return tableData;
  }

  public TableDef[] getTableDefs() {
    return tableDefs;
  }

  /* ---------- Test Stuff ---------- */

  public static void main(String[] args) {
    try {
      final File f = new File(args[0]);
      final FileInputStream fin = new FileInputStream(f);
      final byte[] dat = new byte[(int)f.length()];

      for (int n = 0; n < dat.length; n += fin.read(dat, n, dat.length-n)) {; }
      fin.close();

      final Data data = new Data(dat);
      final DataDocument doc = new DataDocument(data, DocType.DATA);
      final DataDocument jotterDoc = new DataDocument(data, DocType.JOTTER);
      final DataDocument contactsDoc = new DataDocument(data, DocType.CONTACTS);
      final DataDocument agendaDoc = new DataDocument(data, DocType.AGENDA);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void preview(BufferedImage img) {
    TableData tableData = getTableData();
    if (tableData == null) {
      super.preview(img);
    }
    else {

      Record[] records = tableData.getRecords();
      TableDef[] defs = getTableDefs();

      // Columns come from the first table's field definitions and rows from the record count, and
      // a null field leaves its cell empty.
      int width = defs[0].getFieldDefinitions().length;
      int height = records.length;

      JTable table = new JTable(height, width);

      table.setSize(img.getWidth(), img.getHeight());

      for (int i = 0; i < records.length; i++) {
        Record rec = records[i];
        Field[] fields = rec.getFields();
        for (int j = 0; j < fields.length; j++) {
          Field field = fields[j];
          if (field != null) {
            table.setValueAt(field.getValue(), i, j);
          }
        }
      }

      Graphics g = img.getGraphics();
      table.paint(g);
      g.dispose();
    }
  }


}
