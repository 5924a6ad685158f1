/*
 * Static helpers for XML text: colors are written as "#rrggbb" hex strings and parsed back, and
 * byte arrays are encoded to and from a 64-character alphabet. writeBase64 packs each group of up
 * to three bytes into one int, low byte first, and emits 6 bits per character from the low end;
 * readBase64 rebuilds bytes with the same low-first order, so the two methods round-trip each
 * other. main round-trips seventeen bytes and prints both forms.
 */
package jpl2.documents.xml;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import jpl2.common.Resources;

@SuppressWarnings("nls")
public class XMLUtil {
  private static final String base64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  private XMLUtil() {
  }

  public static String toHex(Color color) {
    // Masking with 0x00ffffff drops alpha; pure blue gives "ff", which the loop pads to "0000ff"
    // before the '#' is added.
    String str = Integer.toHexString(color.getRGB() & 0x00ffffff);
    for (int len = 6 - str.length(), i = 0; i < len; i++) {
      str = '0' + str;
    }
    return '#' + str;
  }

  /**
   * The first character is skipped unchecked, and at least seven characters are needed or
   * substring throws; "#0000ff" yields red 0, green 0, blue 255 with full opacity.
   */
  public static Color colorFromHex(String str) {
    str = str.substring(1);
    String rstr = str.substring(0, 2);
    String gstr = str.substring(2, 4);
    String bstr = str.substring(4, 6);

    return new Color(Integer.parseInt(rstr, 16), Integer.parseInt(gstr, 16),
        Integer.parseInt(bstr, 16));
  }

  /**
   * An IOException is printed and whatever bytes were decoded before it are returned.
   */
  public static byte[] fromBase64(String base64) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      readBase64(base64, out);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return out.toByteArray();
  }

  public static String toBase64(byte bytes[]) {
    StringWriter w = new StringWriter();

    try {
      writeBase64(bytes, w);
    } catch (IOException ioe) {
      // A StringWriter gives no I/O error, so any IOException here is turned into an unchecked one
      // with a translated message.
      throw new RuntimeException(Resources
          .translate("@res:This_should_not_have_been_thrown"),
          ioe);
    }
    return w.toString();
  }

  public static void writeBase64(byte bytes[], Writer w) throws IOException {
    int maxLineLen = 76;
    StringBuffer line = new StringBuffer();

    // One byte {1} gives tmp 1, characters at index 1 and 0, then "==", producing "BA==".
    for (int i = 0; i < bytes.length;) {
      int len = bytes.length - i;
      int n, tmp;

      if (len >= 3) {
        tmp = (0xFF & bytes[i]) | ((0xFF & bytes[i + 1]) << 8)
            | ((0xFF & bytes[i + 2]) << 16);
        i += 3;

        for (int j = 0; j < 4; j++) {
          n = tmp & 0x3F;
          tmp >>= 6;
          line.append(base64.charAt(n));
        }
      } else if (len == 2) {
        tmp = (0xFF & bytes[i]) | ((0xFF & bytes[i + 1]) << 8);
        i += 2;

        for (int j = 0; j < 3; j++) {
          n = tmp & 0x3F;
          tmp >>= 6;
          line.append(base64.charAt(n));
        }
        line.append('=');
      } else if (len == 1) {
        tmp = 0xFF & bytes[i];
        i++;

        for (int j = 0; j < 2; j++) {
          n = tmp & 0x3F;
          tmp >>= 6;
          line.append(base64.charAt(n));
        }
        line.append("==");
      }

      // Each full group adds four characters, so a line is flushed at exactly 76 characters (19
      // groups), and each line, including the last partial one, ends in '\n'. Empty input writes
      // nothing.
      if (line.length() >= maxLineLen) {
        w.write(line.toString());
        w.write('\n');
        line.setLength(0);
      }
    }

    if (line.length() > 0) {
      w.write(line.toString());
      w.write('\n');
    }
  }

  public static void readBase64(String str, OutputStream out)
      throws IOException {
    int numchars = 0;

    // Compute number of useful characters.
    //
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // Only alphabet characters count, so '=', newlines and any other character are ignored in
      // both passes.
      int index = base64.indexOf(c);

      if (index != -1) {
        numchars++;
      }
    }

    // Three leftover characters carry two bytes and two carry one; a single leftover carries no
    // full byte and adds nothing.
    int spares = numchars % 4;
    int len = 3 * (numchars / 4);

    // Compute number of bytes that will be read.
    //
    if (spares != 0) {
      if (spares == 3) {
        len += 2;
      } else if (spares == 2) {
        len += 1;
      }
    }

    int numBits = 0;
    int bits = 0;

    for (int n = 0, i = 0; i < str.length() && n < len; i++) {
      char c = str.charAt(i);
      int index = base64.indexOf(c);

      if (index != -1) {
        // Decoding "BA==": 'B' puts 1 in bits with 6 bits held; 'A' adds zero bits, reaching 12,
        // so byte 1 is written and 4 bits remain, which are discarded because len is 1.
        bits |= (index << numBits);
        numBits += 6;

        if (numBits >= 8) {
          n++;
          out.write(0xFF & bits);
          bits >>= 8;
          numBits -= 8;
        }
      }
    }
  }

  public static void main(String args[]) {
    byte[] bytes = new byte[17];

    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) i;
    }

    String str = XMLUtil.toBase64(bytes);

    System.out.println(str);

    bytes = XMLUtil.fromBase64(str);

    for (int i = 0; i < bytes.length; i++) {
      if (i != 0) {
        System.out.print(", ");
      }
      System.out.print(bytes[i]);
    }
    System.out.println();
  }
}
