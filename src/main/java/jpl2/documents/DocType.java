/*
 * Identifies a document type by four ints, the fourth being a checksum of the first three computed
 * by XOR over three 32-entry tables, and maps types to document classes through a static registry.
 * registerDefaultClasses must run before registerClass or findClass, since those use the table it
 * creates. Equality compares all four ints while the hash uses only the fourth, and a type can be
 * written to a Data buffer, printed as hex, or persisted through an XML Encoder.
 */
package jpl2.documents;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.io.IOException;
import java.util.Hashtable;

import jpl2.common.Data;
import jpl2.common.Resources;

/**
 * Document type.  Used for the class factory.<br>
 * Internally, stores the 4 unique IDs used as a type.<br>
**/

public class DocType {
  /* ---------- Static Fields ---------- */

  private static Hashtable<DocType, Class<?>> typeClasses = null;

  /**
   * Creates the registry and fills in the built-in classes only on the first call, so later calls
   * leave any custom registrations intact.
   */
  public static void registerDefaultClasses() {
    if (typeClasses == null) {
      typeClasses = new Hashtable<>();

      registerClass(DATA, DataDocument.class);
      registerClass(JOTTER, JotterDocument.class);
      registerClass(MBM, MBMDocument.class);
      registerClass(RECORD, RecordDocument.class);
      registerClass(SKETCH, SketchDocument.class);
      registerClass(WORD, WordDocument.class);
      registerClass(SHEET, SheetDocument.class);

    }
  }

  public static void registerClass(DocType type, Class<?> clazz) {
    typeClasses.put(type, clazz);
  }

  /**
   * Loads the class by name with Class.forName, so a missing class fails here with
   * ClassNotFoundException rather than at lookup.
   */
  public static void registerClass(DocType type, String className) throws ClassNotFoundException {
    registerClass(type, Class.forName(className));
  }

  public static Class<?> findClass(DocType type) {
    return typeClasses.get(type);
  }


  /* ---------- Instance Fields ---------- */

  private int uid1;
  private int uid2;
  private int uid3;
  private int uid4;

  /* ---------- Constructors ---------- */

  /** This allows the creation of custom file types, for dynamically loaded classes. **/
  public DocType(final int uid1, final int uid2, final int uid3, final int uid4) {
    this.uid1 = uid1;
    this.uid2 = uid2;
    this.uid3 = uid3;
    this.uid4 = uid4;
    // A mismatched fourth UID only prints a warning, and the given value is kept, so equality and
    // hashing use it as supplied.
    if (checkSum(uid1, uid2, uid3) != uid4) {
      System.err.println(Resources.translate("@res:err:checksumsNotMatching"));
    }
  }

  /** The fourth UID is computed as the checksum of the first three. **/
  public DocType(final int uid1, final int uid2, final int uid3) {
    this(uid1, uid2, uid3, checkSum(uid1, uid2, uid3));
  }

  public DocType(final Data data) throws IOException {
    // Java evaluates arguments left to right, so the four ints are taken in stream order as uid1
    // to uid4.
    this(data.readInt(), data.readInt(), data.readInt(), data.readInt());
  }

  /* ---------- Methods ---------- */

  public boolean isRegisteredDocType() {
    if (findClass(this) != null) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean isSectionDocument() {
    // Both type tests look at uid1 alone, so every constant below that shares the first UID passes
    // the same test.
    if (uid1 == 0x10000037) { return true; }
    else { return false; }
  }

  public boolean isDataDocument() {
    if (uid1 == 0x10000050) { return true; }
    else { return false; }
  }

  public int getUid1() { return uid1; }
  public int getUid2() { return uid2; }
  public int getUid3() { return uid3; }
  public int getUid4() { return uid4; }

  public void toData(Data data) throws IOException {
        data.writeInt(uid1);
        data.writeInt(uid2);
        data.writeInt(uid3);
        data.writeInt(uid4);
  }

  /**
   * This is consistent with equals because equal types always share uid4.
   */
  public int hashCode() {
    return uid4;
  }

  public boolean equals(Object o) {
    if (!(o instanceof DocType)) { return false; }
    DocType dt = (DocType)o;

    if (uid1 == dt.uid1 && uid2 == dt.uid2 && uid3 == dt.uid3 && uid4 == dt.uid4) { return true; }
    return false;
  }

  /**
   * Left-pads to eight hex digits and uppercases the result, so 0x1000 becomes 00001000 and
   * 0x1065efb9 becomes 1065EFB9.
   */
  private String hex(int n) {
    String digit = Integer.toHexString(n);
    final int len = digit.length();

    for (int i = 0; i < 8 - len; ++i) {
      digit = "0"+digit;
    }

    return digit.toUpperCase();
  }

  public String toString() {
    return hex(uid1)+":"+hex(uid2)+":"+hex(uid3)+":"+hex(uid4);
  }

  /* ---------- CheckSum code. ---------- */

  private static final int ch1[] = new int[] {
     0x000045a0,0x00008b40,0x000006a1,0x00000d42,
     0x00001a84,0x00003508,0x00006a10,0x0000d420,
     0x45a00000,0x8b400000,0x06a10000,0x0d420000,
     0x1a840000,0x35080000,0x6a100000,0xd4200000,
     0x0000aa51,0x00004483,0x00008906,0x0000022d,
     0x0000045a,0x000008b4,0x00001168,0x000022d0,
     0xaa510000,0x44830000,0x89060000,0x022d0000,
     0x045a0000,0x08b40000,0x11680000,0x22d00000
  };

  private static final int ch2[] = new int[] {
     0x000076b4,0x0000ed68,0x0000caf1,0x000085c3,
     0x00001ba7,0x0000374e,0x00006e9c,0x0000dd38,
     0x76b40000,0xed680000,0xcaf10000,0x85c30000,
     0x1ba70000,0x374e0000,0x6e9c0000,0xdd380000,
     0x00003730,0x00006e60,0x0000dcc0,0x0000a9a1,
     0x00004363,0x000086c6,0x00001dad,0x00003b5a,
     0x37300000,0x6e600000,0xdcc00000,0xa9a10000,
     0x43630000,0x86c60000,0x1dad0000,0x3b5a0000
  };

  private static final int ch3[] = new int[] {
     0x00003331,0x00006662,0x0000ccc4,0x000089a9,
     0x00000373,0x000006e6,0x00000dcc,0x00001b98,
     0x33310000,0x66620000,0xccc40000,0x89a90000,
     0x03730000,0x06e60000,0x0dcc0000,0x1b980000,
     0x00001021,0x00002042,0x00004084,0x00008108,
     0x00001231,0x00002462,0x000048c4,0x00009188,
     0x10210000,0x20420000,0x40840000,0x81080000,
     0x12310000,0x24620000,0x48c40000,0x91880000
  };


  /**
   * For each set bit c of a UID, XORs entry c of that UID's table into the result. With only bit 0
   * of uid1 set the result is ch1[0], 0x000045a0, and all-zero input gives 0.
   */
  public static int checkSum(int uid1, int uid2, int uid3) {
    int b, c;
    int res = 0x00;

    for (b = 0x01, c = 0; c < 32; b <<= 1, c ++) {
      if ((uid1 & b) != 0) {
        res ^= ch1[c];
      }
      if ((uid2 & b) != 0) {
        res ^= ch2[c];
      }
      if ((uid3 & b) != 0) {
        res ^= ch3[c];
      }
    }
    return res;
  }


  /* ---------- Known file types ---------- */

  public static final DocType AGENDA    = new DocType(0x10000050,0x1000006d,0x10000084);
  /**
   * Static fields initialise in textual order, so these constants are built after the ch1, ch2 and
   * ch3 tables that checkSum reads. Constants given three values get a computed uid4, and those
   * given four are checked and warn on a mismatch.
   */
  public static final DocType APP       = new DocType(0x1000007a,0x00000000,0x00000000);
  public static final DocType COMMS     = new DocType(0x10000037,0x1000006d,0x10000087);
  public static final DocType COMMS2    = new DocType(0x10000037,0x1000016d,0x10000087);
  public static final DocType CONTACTS  = new DocType(0x10000050,0x10000ebe,0x00000000);
  public static final DocType DATA      = new DocType(0x10000050,0x1000006d,0x10000086);
  public static final DocType JOTTER    = new DocType(0x10000050,0x1000006d,0x10000cea, 0x1065efb9);
  public static final DocType MBM       = new DocType(0x10000037,0x10000042,0x00000000, 0x47396439);
  public static final DocType OPL       = new DocType(0x10000037,0x1000006d,0x10000085);
  public static final DocType RECORD    = new DocType(0x10000037,0x1000006d,0x1000007e,0x5508accf);
  public static final DocType SHEET     = new DocType(0x10000037,0x1000006d,0x10000088,0x550815a8);
  public static final DocType SKETCH    = new DocType(0x10000037,0x1000006d,0x1000007d,0x5508f99c);
  public static final DocType WORD      = new DocType(0x10000037,0x1000006d,0x1000007f,0x55089ffe);

  /* ---------- XML ---------- */

  public static void setupEncoder(Encoder enc) {
    // Makes the encoder rebuild a DocType through the four-argument constructor, reading the uid1
    // to uid4 properties through their getters.
    enc.setPersistenceDelegate(DocType.class, new DefaultPersistenceDelegate(new String[] {"uid1", "uid2", "uid3", "uid4"}));
  }
}
