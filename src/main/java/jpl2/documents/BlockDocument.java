package jpl2.documents;

import java.io.IOException;

import jpl2.common.Data;
import jpl2.common.Resources;

/**
 * This represents a document made up of blocks.<br>
**/

public abstract class BlockDocument extends StandardPsionDocument {
  /* ---------- Constructors ---------- */

  public BlockDocument(final Data storeData, final DocType docType) throws IOException {
    super(storeData, docType);

    // Only types whose first UID is 0x10000050 get past this check; any other type fails here with
    // an IOException.
    if (!docType.isDataDocument()) {
      throw new IOException(Resources.translate("@res:exception:Trying_to_read_something_that_is_not_a_Data_document"));
    }


    int blockTableOffset = 0;
    Data data = null;

    //If we are dealing with multiple runs, we need to do some stuff...
    storeData.skipBytes(4); //NULL
    // A run length of zero means the whole store is a single run.
    final int msRunLength = storeData.readInt(); //MS Run Length

    if (msRunLength == 0) { //Single Runs
      // The stored offset is lowered by 10 before use in the stripped buffer; a stored 40 gives
      // 30.
      blockTableOffset = storeData.readInt() - 10;

      data = stripData(storeData);
    }
    else { //Multiple Runs
      // Five bytes per run plus 12; for 3 runs this gives 27.
      final int distanceFromEnd = msRunLength*5 + 0x0C;
      System.err.println("Not done yet");
    }

    readBlocks(blockTableOffset, data);
  }

  /* ---------- Methods ---------- */

  /**
   * This takes the regular data buffer and creates a new buffer with it, minus the space
   * leaved for headers.<br>
   * This is used when there is only one run.
  **/
  private Data stripData(final Data data) {
    final Data stripped = new Data(data.length());
    stripped.append(data);
    stripped.reset();

    //2 bytes are removed before every 16384 bytes that are skipped.
    for (int i = 0; i < stripped.length();) {
      stripped.deleteBytes(2);
      stripped.skipBytes(16384);
    }

    stripped.reset();

    return stripped;
  }

  /**
   * This reads the offsets for all the blocks that have been stored.<br>
  **/
  private int[] readBlockOffsets(final Data data) throws IOException {
    final int len = data.readInt();
    // Each entry is one padding byte plus a 4-byte offset. A count above the remaining bytes
    // divided by 5 cannot fit, so 50 bytes left allow at most 10 entries.
    if (len < 0 || len > data.length() / 5) {
      throw new IOException("Invalid block count: "+len);
    }

    final int[] ret = new int[len];
    for (int i = 0; i < len; ++i) {
      data.readUnsignedByte(); /* one byte padding */
      ret[i] = data.readInt();
    }

    return ret;
  }

  private void readBlocks(final int blockTableOffset, final Data data) throws IOException {
    data.setOffset(blockTableOffset);

    // The stored index is 1-based.
    final int idBindingIndex = data.readInt() - 1;

    data.skipBytes(4);

    final int[] blockOffsets = readBlockOffsets(data); //The offsets for the blocks
    // This is checked only after the table is read, because the bound is the block count.
    if (idBindingIndex < 0 || idBindingIndex >= blockOffsets.length) {
      throw new IOException("Invalid block index: "+idBindingIndex);
    }

    //Set up the properly ordered array of the IDs
    final int[] blockIDs = new int[blockOffsets.length];


    data.setOffset(blockOffsets[idBindingIndex]);
    final int blockLength = data.readMysteryLength();

    final int idBindingLen = data.readUnsignedByte(); //the first byte is the length
    // One length byte plus 4 bytes per int; a length byte of 4 expects 17. A mismatch only warns.
    int calcLen = idBindingLen*4 + 1;
    if (calcLen != blockLength) {
      System.err.println("lengths did not match");
    }

    //Read ID-Index bindings
    for (int j = 0; j < idBindingLen; j += 2) {
      final int id = data.readInt();
      final int tableIndex = data.readInt() - 1; //the -1 is to correct for 1-indexing
      // Out-of-range indexes are ignored.
      if (tableIndex >= 0 && tableIndex < blockIDs.length) {
        blockIDs[tableIndex] = id;
      }
    }

    readBlocks(blockIDs, blockOffsets, data);
  }

  /**
   * blockIDs[i] names the block that starts at blockOffsets[i].
   */
  protected abstract void readBlocks(int[] blockIDs, int[] blockOffsets, Data data) throws IOException;
}
