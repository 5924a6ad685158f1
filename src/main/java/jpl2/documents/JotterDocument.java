/*
 * Reads a jotter as a data document and treats each table record as an entry whose field 0 is the
 * creation date, field 1 the update date and field 3 the text. getEntries wraps the records of the
 * table data, and the text, HTML and preview outputs all walk those entries in record order. These
 * outputs need table data to have been read, since getEntries uses it without a null check.
 */
package jpl2.documents;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.swing.JTextArea;

import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.documents.data.Field;
import jpl2.documents.data.Record;
import jpl2.documents.data.TableData;

/**
 * Jotter Database document.<br>
**/

public class JotterDocument extends DataDocument {
  /* ---------- Constructors ---------- */

  public JotterDocument(Data data) throws IOException {
    super(data, DocType.JOTTER);
	}

	/* ---------- Methods ---------- */

	public Entry[] getEntries() {
    TableData tableData = getTableData();
    Record[] rs = tableData.getRecords();
    Entry[] entries = new Entry[rs.length];
    for (int i = 0; i < entries.length; i++) {
      entries[i] = new Entry(rs[i]);
    }

    return entries;
  }

  /**
   * The try-with-resources block closes the stream even when writing fails, and this
   * OutputStreamWriter uses the platform default charset.
   */
  public void saveAsText(String file) throws IOException {
    try (Writer w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)))) {
      saveAsText(w);
    }
  }

  /**
   * Each entry is written as a Created line, an Updated line when that date exists, a blank line,
   * the text and a newline.
   */
  public void saveAsText(Writer w) throws IOException {
    Entry[] es = getEntries();
    for (int i = 0; i < es.length; i++) {
      Entry e = es[i];
      Date created = e.getCreatedDate();
      Date updated = e.getUpdatedDate();
      String text = e.getText();
      w.write(Resources.translate("@res:document:Created", new Object[]{created})+"\n");
      if (updated != null) {
        w.write(Resources.translate("@res:document:Updated", new Object[]{updated})+"\n");
      }
      w.write("\n");
      if (text != null) {
        w.write(text);
      }
      w.write("\n");
    }
    w.flush();
  }

  public void saveAsHTML(String file) throws IOException {
    Writer w = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)));
    // The stylesheet is referenced by a relative path, so it must sit beside the written HTML
    // file.
    w.write("<html><head><LINK HREF=\"lsl.css\" REL=\"stylesheet\" TYPE=\"text/css\"></head><body>\n");
    Entry[] es = getEntries();
    for (int i = 0; i < es.length; i++) {
      Entry e = es[i];
      Date created = e.getCreatedDate();
      Date updated = e.getUpdatedDate();
      String text = e.getText();
      w.write("<table class=\"box-border\">\n");
      w.write("<tr>\n");
      w.write("<td class=\"box\">\n");
      w.write("<h3>"+Resources.translate("@res:document:Created", new Object[]{created})+"</h3>\n");
      w.write("\n");
      if (text != null) {
        // Text goes through toHTML so markup characters are escaped and control codes become HTML.
        w.write(toHTML(text));
      }
      if (updated != null) {
        w.write("<h5>"+Resources.translate("@res:document:Updated", new Object[]{updated})+"</h5>\n");
      }
      w.write("\n");
      w.write("</td>\n</tr>\n</table>\n");
    }
    w.write("</body></html>\n");
    w.flush();
    w.close();
  }

  /* ---------- Implementation ---------- */

  /**
   * Read a mystery length in Jotter documents.<br>
   * It is read as an unsigned short; if bit 0x4000 is set, only the lower 14 bits are kept.
  **/
  public static int readMysteryLength(Data data) throws IOException {
    // Only bit 0x4000 triggers masking: 0x4005 gives 5, while 0x8005 is returned unchanged.
    int len = data.readUnsignedShort();
    if ((len & 0x4000) != 0) {
      len &= 0x3FFF;
    }
    return len;
  }

  /**
   * Convert text to an HTML format.<br>
   * Does the following:<br>
   * 0x06, 0x0e --&gt; removed<br>
   * 0x07, 0x08 --&gt; &lt;BR&gt;<br>
   * 0x09   --&gt; &amp;nbsp;&amp;nbsp;&amp;nbsp;&amp;nbsp;<br>
   * 0x0b   --&gt; &amp;#045;<br>
   * 0x0c   --&gt; &amp;shy;<br>
   * 0x0f   --&gt; space<br>
   * 0x10   --&gt; &amp;nbsp;<br>
   * &gt; --&gt; &amp;gt;<br>
   * &lt; --&gt; &amp;lt;<br>
   * &amp; --&gt; &amp;amp;<br>
   * <br>
   * &gt;0x7f --&gt; &amp;#(int);<br>
  **/
  private String toHTML(String text) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      // As a traced example, the characters a, tab, less-than, b become a, four &nbsp;, &lt;, b.
      // Codes 7 and 8 both start a new line with a BR tag.
      switch (c) {
        case 7: { buf.append("\n<BR>"); break; }
        case 8: { buf.append("\n<BR>"); break; }
        case 9: { for (int n = 0; n < 4; n++) { buf.append("&nbsp;"); } break; }
        case 11: { buf.append("&#045;"); break; }
        case 12: { buf.append("&shy;"); break; }
        case 6:
        case 14: { break; }
        case 15: { buf.append(' '); break; }
        case 16: { buf.append("&nbsp;"); break; }
        case '>': { buf.append("&gt;"); break; }
        case '<': { buf.append("&lt;"); break; }
        case '&': { buf.append("&amp;"); break; }
        // Characters at or above 0x80 become numeric references, so 233 gives "&#233;". Unlisted
        // codes below 0x80 pass through unchanged.
        default: { if (c < 0x80) { buf.append(c); } else {int n = c; buf.append("&#"+n+";"); break; } }
      }
    }

    return buf.toString();
  }

  /* ---------- Inner Classes ---------- */

  public static class Entry {
    /**
     * Holds a reference to the record, so the dates and text are read from its fields on each
     * call.
     */
    private Record record = null;

    public Entry(Record record) {
      this.record = record;
    }

    public Date getCreatedDate() {
      // Assumes the first field holds a Date, since the cast fails for any other value type.
      Field field = record.getFields()[0];
      if (field != null) {
        return (Date)field.getValue();
      }
      return null;
    }

    public Date getUpdatedDate() {
      Field field = record.getFields()[1];
      if (field != null) {
        return (Date)field.getValue();
      }
      return null;
    }

    public String getText() {
      Field field = record.getFields()[3];
      if (field != null) {
        // A missing text field yields an empty string rather than null.
        return field.getValue().toString();
      }
      return "";
    }
  }

  public void preview(BufferedImage img) {
    Graphics g = img.getGraphics();
    StringBuffer buf = new StringBuffer();

    Entry[] es = getEntries();
    for (int i = 0; i < es.length; ++i) {
      Entry e = es[i];
      String text = e.getText();
      // Keeps only the text before the first line feed, so Shop, newline, milk previews as Shop.
      int j = text.indexOf(10);
      if (j != -1) {
        text = text.substring(0,j);
      }
      buf.append(text+"\n");
    }

    // The text area is sized to the image and painted straight into its Graphics.
    JTextArea area = new JTextArea(buf.toString());
    area.setSize(img.getWidth(), img.getHeight());
    area.paint(g);

    g.dispose();
  }
}
