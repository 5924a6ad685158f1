/*
 * Hands the stream to StandardPsionDocument.fromXML and returns its result unchanged. The importer
 * itself only adds the translated type name and the single xml suffix.
 */
package jpl2.convert.docimport;

import java.io.IOException;
import java.io.InputStream;

import jpl2.common.Resources;
import jpl2.documents.PsionDocument;
import jpl2.documents.StandardPsionDocument;

public class XMLImporter implements DocImporter 
{
    //-----------------------------------------------------------------------------------
    public PsionDocument importDocument(InputStream in) throws IOException
    {
        return StandardPsionDocument.fromXML(in);
    } // importDocument
    //-----------------------------------------------------------------------------------
    public String getHumanPresentableDocumentName()
    {
        return Resources.translate("@res:doctype:XML_Document");
    } // getHumanPresentableDocumentName
    //-----------------------------------------------------------------------------------
    public String[] getFileSuffixes()
    {
        return new String[] { "xml" };
    } // getFileSuffixes
    //-----------------------------------------------------------------------------------
} // XMLImporter
