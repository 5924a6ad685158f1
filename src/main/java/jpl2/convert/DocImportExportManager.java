/*
 * Keeps one registry of document importers and exporters for the whole process, built eagerly when
 * the class loads. The private constructor fills both lists in a fixed order, and the register
 * methods can append more. Every lookup walks the lists in that order, so results come back in
 * registration order. Importers are picked by file suffix and exporters by document type, and both
 * lookups return new arrays rather than the lists themselves.
 */
package jpl2.convert;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import jpl2.common.Resources;
import jpl2.convert.docexport.CSVExporter;
import jpl2.convert.docexport.DocExporter;
import jpl2.convert.docexport.GIFExporter;
import jpl2.convert.docexport.HTMLExporter;
import jpl2.convert.docexport.ImageExporter;
import jpl2.convert.docexport.RTFExporter;
import jpl2.convert.docexport.SoundExporter;
import jpl2.convert.docexport.TextExporter;
import jpl2.convert.docexport.XMLExporter;
import jpl2.convert.docimport.CSVImporter;
import jpl2.convert.docimport.DocImporter;
import jpl2.convert.docimport.HTMLImporter;
import jpl2.convert.docimport.ImageImporter;
import jpl2.convert.docimport.RTFImporter;
import jpl2.convert.docimport.SoundImporter;
import jpl2.convert.docimport.TextImporter;
import jpl2.convert.docimport.XMLImporter;
import jpl2.documents.DocType;

public class DocImportExportManager {
    
    // single shared instance
    private static final DocImportExportManager manager = new DocImportExportManager();
    
    /**
     * The instance is created during class initialisation, so the constructor, including the audio
     * system query, has already run by the time any caller gets it.
     */
    public static DocImportExportManager getInstance() {
        return manager;
    }
    
    //---------------------------------------------------------------------------
    private List<DocImporter> importers;
    /**
     * Both lists keep insertion order, which is the order the lookup methods report matches in;
     * nothing in this class removes entries.
     */
    private List<DocExporter> exporters;

    /**
     * Private so that the registry is only reached through getInstance; it adds the built-in
     * importers first, then the exporters.
     */
    private DocImportExportManager() {
        super();
        importers = new ArrayList<DocImporter>();
        exporters = new ArrayList<DocExporter>();

        // add all available importers
        importers.add( new TextImporter() );
        importers.add( new HTMLImporter() );
        importers.add( new RTFImporter() );
        importers.add( new ImageImporter() );
        importers.add( new SoundImporter() );
        importers.add( new XMLImporter() );
        importers.add( new CSVImporter() );
        
        // add all available exporters
        AudioFileFormat.Type[] audioFileTypes = AudioSystem.getAudioFileTypes();
        // Adds one sound exporter per audio file type that the installed Java Sound providers
        // report, so the count depends on the runtime; if none are reported, no sound exporter is
        // added.
        for (int i = 0; i < audioFileTypes.length; i++) {
            exporters.add( new SoundExporter( audioFileTypes[i] ) );
        }
        
        exporters.add( new GIFExporter() );
        // The PNG and JPEG exporters share ImageExporter and differ only in the format name and
        // the translated display name passed in.
        exporters.add( new ImageExporter( "png", Resources.translate("@res:doctype:PNG_Image") ) );
        exporters.add( new ImageExporter( "jpg", Resources.translate("@res:doctype:JPEG_Image") ) );
        
        exporters.add( new CSVExporter() );
        exporters.add( new HTMLExporter() );
        exporters.add( new RTFExporter() );
        exporters.add( new TextExporter() );
        exporters.add( new XMLExporter() );
    }
    
    
    //---------------------------------------------------------------------------
    public void registerImporter( DocImporter importer ) {
        // Appends after the built-in importers, so a new importer for an already handled suffix is
        // listed after them by getMatchingImporters; registering the same importer twice lists it
        // twice.
        importers.add( importer );
    }
    
    public DocImporter[] getImporters() {
        // Copies into a new array, so callers can't change the registry through it, and later
        // registrations don't appear in an array already handed out.
        return importers.toArray( new DocImporter[ importers.size() ] );
    }
    
    /**
     * Compares with equals, so matching is exact and case-sensitive: "txt" does not match "TXT". A
     * null suffix throws NullPointerException, and no match gives an empty array, never null.
     */
    public DocImporter[] getMatchingImporters( String suffix ) {
        List<DocImporter> matching = new ArrayList<DocImporter>();
        DocImporter[] importers = getImporters();
        for (int i = 0; i < importers.length; i++) {
            DocImporter importer = importers[i];
            String[] suffixes = importer.getFileSuffixes();
            for (int j = 0; j < suffixes.length; j++) {
                if ( suffix.equals( suffixes[j] ) ) {
                    matching.add( importer );
                    // Stops at the first equal suffix, so an importer that lists the same suffix
                    // twice is still added only once.
                    break;
                }
            }
        }
        return matching.toArray( new DocImporter[ matching.size() ] );
    }
    
    
    //---------------------------------------------------------------------------
    public void registerExporter( DocExporter exporter ) {
        // Appends after the built-in exporters, so getExporters lists it after them for any
        // document type it supports.
        exporters.add( exporter );
    }
    
    /**
     * Asks each exporter whether it handles docType and keeps those that do, in registration
     * order; the sound exporters come first because the constructor adds them first.
     */
    public DocExporter[] getExporters( DocType docType ) {
        List<DocExporter> supported = new ArrayList<DocExporter>();
        for (int i = 0; i < exporters.size(); i++) {
            DocExporter exporter = exporters.get(i);
            if ( exporter.isSupportedDocType( docType ) ) {
                supported.add( exporter );
            }
        }
        return supported.toArray( new DocExporter[ supported.size() ] );
    }
}
