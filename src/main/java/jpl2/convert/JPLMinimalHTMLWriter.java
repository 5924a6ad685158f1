/*
 * Extends Swing's MinimalHTMLWriter so each paragraph tag carries its logical style's name as a
 * class, and the style sheet holds rules only for logical styles found in the written range; the
 * document is kept in a field because both overrides query it.
 */
package jpl2.convert;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.MinimalHTMLWriter;

public class JPLMinimalHTMLWriter extends MinimalHTMLWriter {

	private StyledDocument doc;

	public JPLMinimalHTMLWriter(Writer w, StyledDocument doc) {
		super(w, doc);
		this.doc = doc;
	}

	public JPLMinimalHTMLWriter(
		Writer w,
		StyledDocument doc,
		int pos,
		int len) {
		super(w, doc, pos, len);
		this.doc = doc;
	}

	protected void writeStyles() throws IOException {
		Hashtable stylesHash = new Hashtable();
		// Checks every offset in the range, and because each style is its own hashtable key, a
		// style used many times is written once; styles with a null name get no rule.
		for(int i=getStartOffset();i<getEndOffset();i++) {
			Style style = doc.getLogicalStyle(i);
			if (style != null) stylesHash.put(style, style);
		}
		Enumeration styles = stylesHash.keys();
		while (styles.hasMoreElements()) {
			Style style = (Style) styles.nextElement();
			String name = style.getName();
			if(name != null) {
				write("." + name);
				write(" { ");
				writeAttributes(style);
				write("}\n");
			}
		}
	}
	
	protected void writeStartParagraph(Element elem) throws IOException {
		Style style = doc.getLogicalStyle(elem.getStartOffset());
		
		if(style != null) {
			writeStartTag("<p class=\""+style.getName()+"\">");
		} else {
			writeStartTag("<p>");
		}
	}
	
}
