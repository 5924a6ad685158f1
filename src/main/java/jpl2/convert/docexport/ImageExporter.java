/*
 * Writes sketch images through javax.imageio in the format name given to the constructor. The same
 * string is used as the file suffix, and the display name is returned exactly as given.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;
import jpl2.documents.SketchDocument;

public class ImageExporter extends SimpleDocExporter {

    /**
     * An ImageIO format name that also serves as the suffix. For example, "png" names files ending
     * in ".png".
     */
    private String fileFormat = null;
    private String humanName = null;


    public ImageExporter(String fileFormat, String humanName) {
        this.fileFormat = fileFormat;
        this.humanName = humanName;
    }


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        if (doc instanceof SketchDocument) {
            SketchDocument sketchDoc = (SketchDocument) doc;
            // ImageIO.write returns false and writes nothing when no installed writer supports
            // fileFormat.
            ImageIO.write(sketchDoc.getImage(), fileFormat, out);
        }
    }


    @Override
    public String getHumanPresentableDocumentName() {
        return humanName;
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        return (docType.equals(DocType.SKETCH));
    }


    @Override
    public String getFileSuffix() {
        return fileFormat;
    }

}
