/*
 * Exports word-processor documents as HTML by passing them to an HTMLWordConverter that writes
 * straight to the output stream. Any other document writes nothing.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;

import jpl2.common.Resources;
import jpl2.convert.HTMLWordConverter;
import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;
import jpl2.documents.WordDocument;

public class HTMLExporter extends SimpleDocExporter {


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        if (doc instanceof WordDocument) {
            WordDocument wordDoc = (WordDocument) doc;
            // A new converter is created for each export, so no converter instance is shared
            // between exports.
            HTMLWordConverter converter = new HTMLWordConverter();
            converter.convert(wordDoc, out);
        }
    }


    @Override
    public String getHumanPresentableDocumentName() {
        return Resources.translate("@res:doctype:HTML_Document");
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        // Only WORD is offered, the single type that exportDocument handles.
        return (docType.equals(DocType.WORD));
    }


    @Override
    public String getFileSuffix() {
        return "html";
    }

}
