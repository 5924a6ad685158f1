/*
 * Decodes any image format that an installed ImageIO reader supports and wraps the decoded picture
 * in a SketchDocument.
 */
package jpl2.convert.docimport;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import jpl2.common.Resources;
import jpl2.documents.PsionDocument;
import jpl2.documents.SketchDocument;

public class ImageImporter implements DocImporter
{
    //-----------------------------------------------------------------------------------
    public PsionDocument importDocument(InputStream in) throws IOException 
    {
            BufferedImage image = ImageIO.read(in);
            // ImageIO.read gives null when no reader recognises the data, so an unreadable image
            // yields null rather than an exception.
            if(image != null) return new SketchDocument(image);
            return null;
    }
    //-----------------------------------------------------------------------------------
    public String getHumanPresentableDocumentName() 
    {
            return Resources.translate("@res:doctype:Image");
    }
    //-----------------------------------------------------------------------------------
    public String[] getFileSuffixes() 
    {
            // The informal format names of the installed readers are used as suffixes, so the list
            // grows or shrinks with the readers on the classpath.
            return ImageIO.getReaderFormatNames();
    }
    //-----------------------------------------------------------------------------------
} // ImageImporter
