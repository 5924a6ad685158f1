/*
 * Identifies a document by its content rather than by a suffix: the whole stream is copied into a
 * Data buffer, DocType examines it to pick a document class, and that class is built by reflection
 * through its constructor taking Data. Apart from an IOException from reading the stream, every
 * failure yields null rather than an exception.
 */
package jpl2.convert.docimport;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jpl2.PsionLink;
import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.documents.DocType;
import jpl2.documents.PsionDocument;

public class DefaultDocImporter implements DocImporter 
{
	//-----------------------------------------------------------------------------------
	public String getHumanPresentableDocumentName()
	{
		return Resources.translate("@res:doctype:Psion_Document");
	}
	//-----------------------------------------------------------------------------------
	public String[] getFileSuffixes()
	{
		return new String[] {};
	}
	//-----------------------------------------------------------------------------------
	public PsionDocument importDocument(InputStream in) throws IOException
	{
		Data data = new Data();
		// The charset is set before any bytes are written; a failure to set it is only printed.
		try { data.setCharSet("CP1252"); } catch(UnsupportedEncodingException uee) { uee.printStackTrace(); }
		byte[] b = new byte[4096];
		int n = 0;
		while((n = in.read(b)) != -1) data.write(b, 0, n);
		data.reset();
		
		DocType docType = new DocType(data);
		Class docClass = DocType.findClass(docType);
		if(PsionLink.DEBUG) System.out.println("docClass=" + docClass);
		if(docClass == null) return null;
		
		// DocType has already read from the buffer, so it is reset again for the document
		// constructor.
		data.reset();
		return readDocument(data, docClass);
	}
	//-----------------------------------------------------------------------------------
	private PsionDocument readDocument(Data data, Class<?> docClass) throws IOException
    {
        try 
        {
        	// getConstructor finds only a public constructor, so each class that DocType.findClass
        	// can return needs a public constructor taking Data.
        	Constructor<?> docConstructor = docClass.getConstructor(Data.class);
            return (PsionDocument) docConstructor.newInstance(data);
        } 
        catch(NoSuchMethodException nsme) { nsme.printStackTrace(); } 
        catch(IllegalAccessException iae) { iae.printStackTrace(); } 
        catch(InstantiationException ie) { ie.printStackTrace(); } 
        catch(InvocationTargetException ite) {
            // An IOException thrown inside the constructor is printed only in debug mode; every
            // failure in this method ends by returning null.
            if(!(ite.getCause() instanceof IOException) || PsionLink.DEBUG) 
                ite.printStackTrace();
        } // try
        return null;
    } // readDocument
    //-----------------------------------------------------------------------------------
} // DefaultDocImporter
