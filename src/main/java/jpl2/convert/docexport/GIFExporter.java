/*
 * Sketches are encoded with ImageWriter.writeGIF, and MBM documents convert themselves when given
 * the format name "gif". The suffix and the translated type name are used for the save dialog in
 * SimpleDocExporter.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;

import jpl2.common.Resources;
import jpl2.convert.ImageWriter;
import jpl2.documents.DocType;
import jpl2.documents.MBMDocument;
import jpl2.documents.PsionDocument;
import jpl2.documents.SketchDocument;

/**
 * Writes sketch documents, and the first picture of MBM documents, as GIF. Any other document
 * writes nothing and raises no error.
 */
public class GIFExporter extends SimpleDocExporter {


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        if (doc instanceof SketchDocument) {
            SketchDocument sketchDoc = (SketchDocument) doc;
            ImageWriter.writeGIF(sketchDoc.getImage(), out);
        } else if (doc instanceof MBMDocument) {
            ((MBMDocument) doc).convertDocument("gif", out);
        }
    }


    @Override
    public String getHumanPresentableDocumentName() {
        return Resources.translate("@res:doctype:GIF_Image");
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        // These are the only two types that pass the check SimpleDocExporter makes before it opens
        // the save dialog.
        return (docType.equals(DocType.SKETCH) || docType.equals(DocType.MBM));
    }


    @Override
    public String getFileSuffix() {
        return "gif";
    }

}
