/*
 * Reads the whole stream as text in the platform's default charset and wraps the result in a
 * WordDocument as a single string.
 */
package jpl2.convert.docimport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import jpl2.common.Resources;
import jpl2.documents.PsionDocument;
import jpl2.documents.WordDocument;

public class TextImporter implements DocImporter 
{
    //-----------------------------------------------------------------------------------
    public PsionDocument importDocument(InputStream in) throws IOException
    {
        StringBuffer text = new StringBuffer();
        Reader r = new InputStreamReader(in);
        int c = -1;
        
        while((c = r.read()) != -1) text.append((char)c);
        
        return new WordDocument(text.toString());
    } // importDocument
    //-----------------------------------------------------------------------------------
    public String getHumanPresentableDocumentName()
    {
        return Resources.translate("@res:doctype:Plain_Text");
    } // getHumanPresentableDocumentName
    //-----------------------------------------------------------------------------------
    public String[] getFileSuffixes()
    {
        return new String[] { "txt" };
    } // getFileSuffixes
    //-----------------------------------------------------------------------------------
} // TextImporter
