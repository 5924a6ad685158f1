/*
 * Exports sound-recording documents in the AudioFileFormat.Type given at construction. The
 * recording does its own encoding, and the type's name and extension serve as the display name and
 * the file suffix.
 */
package jpl2.convert.docexport;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;

import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;
import jpl2.documents.RecordDocument;

public class SoundExporter extends SimpleDocExporter {

    /**
     * A null type would make getHumanPresentableDocumentName and getFileSuffix throw
     * NullPointerException.
     */
    private AudioFileFormat.Type fileFormat = null;


    public SoundExporter(AudioFileFormat.Type fileFormat) {
        this.fileFormat = fileFormat;
    }


    @Override
    public void exportDocument(PsionDocument doc, OutputStream out) throws IOException {
        if (doc instanceof RecordDocument) {
            RecordDocument recordDoc = (RecordDocument) doc;
            recordDoc.export(fileFormat, out);
        }
    }


    @Override
    public String getHumanPresentableDocumentName() {
        // AudioFileFormat.Type's toString gives its name; for example, WAVE gives "WAVE", and its
        // extension is "wav".
        return fileFormat.toString();
    }


    @Override
    public boolean isSupportedDocType(DocType docType) {
        return (docType.equals(DocType.RECORD));
    }


    @Override
    public String getFileSuffix() {
        return fileFormat.getExtension();
    }


}
