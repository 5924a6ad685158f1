/*
 * Exports word documents as RTF. DocWordConverter first copies their content into a Swing
 * StyledDocument created by RTFEditorKit, and then the kit serializes that whole document to the
 * stream.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import jpl2.common.Resources;
import jpl2.convert.DocWordConverter;
import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;
import jpl2.documents.WordDocument;

public class RTFExporter extends SimpleDocExporter {


    @Override
    public String getHumanPresentableDocumentName() {
        return Resources.translate("@res:doctype:RTF_Document");
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        return (docType.equals(DocType.WORD));
    }


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        if (doc instanceof WordDocument) {
            RTFEditorKit rtfKit = new RTFEditorKit();
            // The cast holds because RTFEditorKit's default document is a styled document.
            StyledDocument rtfdoc = (StyledDocument) rtfKit.createDefaultDocument();
            DocWordConverter converter = new DocWordConverter();
            // The conversion has to fill rtfdoc before write runs, because write reads its length
            // to decide how much to output.
            converter.toDocument((WordDocument) doc, rtfdoc);
            try {
                // The range 0 to getLength covers the whole document. A BadLocationException is
                // printed to standard error and not rethrown, so the export returns normally.
                rtfKit.write(out, rtfdoc, 0, rtfdoc.getLength());
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }

        }
    }


    @Override
    public String getFileSuffix() {
        return "rtf";
    }

}
