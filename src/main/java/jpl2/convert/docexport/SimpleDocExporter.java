/*
 * Base class for exporters that write one file. The Frame-based exportDocument checks the document
 * type, asks the user where to save, opens a buffered file stream and passes it to the subclass's
 * stream-based exportDocument. Subclasses supply the stream export, the file suffix, the supported
 * types and the display name.
 */
package jpl2.convert.docexport;

import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;
import jpl2.documents.PsionDocument;

public abstract class SimpleDocExporter
        implements DocExporter {


    @Override
    public void exportDocument(PsionDocument doc, Frame parent) {
        // An unsupported type fails before any dialog appears.
        if (!isSupportedDocType(doc.getDocType())) {
            throw new RuntimeException(Resources.translate("@res:exception:Doc_Type_not_supported"));
        }

        JPLToolkit tk = JPLToolkit.getToolkit();
        String fileName = doc.getName();
        // The suggested name is the document name plus the suffix; for example, "Notes" and "csv"
        // give "Notes.csv". A null name offers no suggestion.
        if (fileName != null) {
            fileName = fileName + "." + getFileSuffix();
        }
        File file = tk.chooseSaveFile(parent,
                Resources.translate("@res:title:exportAs",
                        new Object[]{getHumanPresentableDocumentName()}), fileName);
        // A null file means no location was chosen, and nothing is written.
        if (file != null) {
            // try-with-resources closes the file stream after the export, even when the export
            // throws.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                exportDocument(doc, out);
                out.flush();
            } catch (IOException ie) {
                // I/O failures reach the caller, which shows them.
                throw new RuntimeException(ie.getMessage(), ie);
            }
        }
    }


    /**
     * Receives the open, buffered stream; the caller above closes it.
     */
    public abstract void exportDocument(PsionDocument doc, OutputStream out)
            throws IOException;


    public abstract String getFileSuffix();

}
