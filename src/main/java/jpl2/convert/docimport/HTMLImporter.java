/*
 * Parses HTML with Swing's HTMLEditorKit into a styled text document and wraps it in a
 * WordDocument; the importer offers the suffixes html and htm.
 */
package jpl2.convert.docimport;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

import jpl2.common.Resources;
import jpl2.documents.PsionDocument;
import jpl2.documents.WordDocument;

public class HTMLImporter implements DocImporter
{
    //-----------------------------------------------------------------------------------
    public PsionDocument importDocument(InputStream in) throws IOException
    {
        HTMLEditorKit htmlKit = new HTMLEditorKit();        
        Document doc = htmlKit.createDefaultDocument();
        
        // Reading inserts at offset 0 of the new, empty document; a BadLocationException is only
        // printed, and whatever was read before it is still wrapped and returned.
        try { htmlKit.read(in, doc, 0); } catch(BadLocationException ble) { ble.printStackTrace(); }
        
        return new WordDocument(doc);
    } // importDocument
    //-----------------------------------------------------------------------------------
    public String getHumanPresentableDocumentName()
    {
        return Resources.translate("@res:doctype:HTML_Document");
    } // getHumanPresentableDocumentName
    //-----------------------------------------------------------------------------------
    public String[] getFileSuffixes()
    {
        return new String[] { "html", "htm" };
    } // getFileSuffixes
    //-----------------------------------------------------------------------------------
} // HTMLImporter
