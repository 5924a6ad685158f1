package jpl2.convert.docexport;

import java.awt.Frame;

import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;

/**
 * Messages Exporters should know how to do:
 * <ul>
 * <li> You should be able to ask them what human readable name they have.
 * <li> They should be able to export a doc of a specific doc type.
 * </ul>
 */
public interface DocExporter {

    /**
     * Returns the name of this file type IE "Controlled Plain Text"
     */
    public String getHumanPresentableDocumentName();

    /**
     * Is this exporter capable of saving this doc type?
     *
     * @return True if this document type is supported.
     */
    public boolean isSupportedDocType(DocType docType);


    /**
     * Exports doc after asking where to save it; parent is the frame the dialog belongs to.
     */
    public void exportDocument(PsionDocument doc, Frame parent);

}
