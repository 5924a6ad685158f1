/*
 * Writes plain text. A section document writes the text of its text section, a jotter writes
 * itself through saveAsText, and any other document writes nothing before the flush.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jpl2.common.Resources;
import jpl2.documents.DocType;
import jpl2.documents.JotterDocument;
import jpl2.documents.PsionDocument;
import jpl2.documents.SectionDocument;
import jpl2.documents.sections.TextSection;

public class TextExporter extends SimpleDocExporter {


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        // The writer uses the platform default charset and is never closed, so the stream stays
        // open for the caller.
        Writer w = new OutputStreamWriter(out);
        if (doc instanceof SectionDocument) {
            SectionDocument sectionDoc = (SectionDocument) doc;
            // The section is looked up by TextSection.ID, and the cast assumes the section found
            // is a TextSection.
            TextSection textSection =
                    (TextSection) sectionDoc.findSectionFromID(
                            TextSection.ID);
            w.write(textSection.getText());
        } else if (doc instanceof JotterDocument) {
            JotterDocument jotterDoc = (JotterDocument) doc;
            jotterDoc.saveAsText(w);
        }
        // OutputStreamWriter holds encoded bytes in its own buffer, so without this flush the text
        // could stay there and never reach out.
        w.flush();
    }

    @Override
    public String getHumanPresentableDocumentName() {
        return Resources.translate("@res:doctype:Plain_Text");
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        // Word documents and jotters are the only types offered.
        return docType.equals(DocType.WORD) ||
                docType.equals(DocType.JOTTER);
    }


    @Override
    public String getFileSuffix() {
        return "txt";
    }


}
