package jpl2.convert.docimport;

import java.io.IOException;
import java.io.InputStream;

import jpl2.documents.PsionDocument;

/*==============================================================================
 * Interface: DocImporter
 *------------------------------------------------------------------------------
 * Any class wishing to import a document into a Psion document must implement
 * this interface. Instances of this class are given an input stream, which is
 * the associated file, and are expected to return a PsionDocument.
 */
public interface DocImporter
{
    /** Import a document from a file input stream. */
    public PsionDocument importDocument(InputStream in) throws IOException;
    /** The human-presentable name of the file type that this importer works on */
    public String getHumanPresentableDocumentName();
    /** The file suffixes that this importer can work on */
    public String[] getFileSuffixes();
} // DocImporter
