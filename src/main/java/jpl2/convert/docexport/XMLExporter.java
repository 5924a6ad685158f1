/*
 * Exports documents as XML by letting each document write itself with toXML.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;

import jpl2.common.Resources;
import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;
import jpl2.documents.SectionDocument;

public class XMLExporter extends SimpleDocExporter {


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        // Section documents serialize themselves. The flush pushes out buffered bytes before the
        // caller closes the stream.
        doc.toXML(out);
        out.flush();
    }


    @Override
    public String getHumanPresentableDocumentName() {
        return Resources.translate("@res:doctype:XML_Document");
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        // Offered only for registered document types whose class is SectionDocument or a subclass
        // of it. Because && short-circuits, findClass is never called for an unregistered type.
        return docType.isRegisteredDocType() && SectionDocument.class.isAssignableFrom(DocType.findClass(docType));
    }


    @Override
    public String getFileSuffix() {
        return "xml";
    }

}
