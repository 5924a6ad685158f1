/*
 * Opens the stream as audio through Java Sound and wraps the resulting AudioInputStream in a
 * RecordDocument. A format Java Sound does not recognise is turned into an IOException with a
 * translated message.
 */
package jpl2.convert.docimport;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import jpl2.common.Resources;
import jpl2.documents.PsionDocument;
import jpl2.documents.RecordDocument;

public class SoundImporter implements DocImporter
{
	//-----------------------------------------------------------------------------------
	@Override
    public PsionDocument importDocument(InputStream in) throws IOException 
    {
		try {
			// AudioSystem may mark and reset the stream while it probes formats, so a stream
			// without mark support can fail here with an IOException.
			AudioInputStream ain = AudioSystem.getAudioInputStream(in);
			return new RecordDocument(ain);
		} catch(UnsupportedAudioFileException uafe) {
			uafe.printStackTrace();
			throw new IOException(Resources.translate("@res:exception:Unsupported_Audio_File_Type"));
		}
    } // importDocument
    //-----------------------------------------------------------------------------------
    @Override
	public String getHumanPresentableDocumentName() 
    {
            return Resources.translate("@res:doctype:Audio_File");
    }
    //-----------------------------------------------------------------------------------
    @Override
	public String[] getFileSuffixes() 
    {
    	AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
    	String[] suffixes = new String[types.length];
    	
    	// One extension is taken per file type that AudioSystem reports, and those are the types
    	// it can write.
    	for(int i=0; i<types.length; i++) suffixes[i] = types[i].getExtension();
    	
        return suffixes;
    }
    //-----------------------------------------------------------------------------------
} // SoundImporter
