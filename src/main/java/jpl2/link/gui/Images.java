/*
 * Maps files to small icon images loaded from the classpath root. Each loaded Image is kept in a
 * static table keyed by resource name, so a given name is only fetched from the toolkit once.
 * getIconImage picks the name from the parent entry, a folder, a registered document type or the
 * file's type suffix, falling back to a generic icon. getImage then loads and caches the image,
 * and startloading makes loading begin.
 */
package jpl2.link.gui;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.util.Hashtable;

import jpl2.documents.DocType;
import jpl2.link.PsionFile;

public class Images
{

 	private static Hashtable<String,Image> images=new Hashtable<String,Image>();
  	/**
  	 * The instance exists only to give getResource a class to resolve against. The leading "/"
  	 * makes the path absolute from the classpath root.
  	 */
  	private static Images imgs=new Images();


	/************************************************************
	* getImage
	***********************************************************/
  	public static Image getImage(String s) {
		Image cached=images.get(s);
		// A cache hit returns the same Image object to every caller.
		if (cached!=null) return cached;


    	Image img=null;
     	Toolkit tk=Toolkit.getDefaultToolkit();
		img=tk.getImage(imgs.getClass().getResource("/"+s));


		images.put(s,img);
		startloading(img);
		return img;
  	}



	/************************************************************
	* startloading
	* basically forces the MediaTracker to load images.
	***********************************************************/
 	public static void startloading(Image img) {
  		// A throwaway Frame serves as the tracker's component. checkAll(true) starts loading, and
  		// waitForAll waits at most 40 ms, so the image may still be loading on return. Any
  		// exception from the wait is ignored.
  		MediaTracker tracker=new MediaTracker (new Frame());
  		tracker.addImage(img,0);
  		tracker.checkAll(true);
  		try {
   			tracker.waitForAll(40);
   		} catch (Exception e) {

		}
  		tracker.removeImage(img);
 	}



	/************************************************************
	* getIconImage
	***********************************************************/
   	public static Image getIconImage(PsionFile info) {
		// ".." is checked before isDirectory, so the parent entry gets the close icon rather than
		// the folder one.
		if (info.getName().equals("..")) {
			return getImage("close.gif");
		} else if (info.isDirectory()) {
			return getImage("folder.gif");
		} else {
			DocType docType=info.getType();
			// Registered document types choose by type; every other file falls through to its type
			// suffix.
			if (docType.isRegisteredDocType()) return getIconImage(docType);
			return getIconImage(info.getTypeSuffix());
		}
  	}

	public static Image getIconImage(DocType docType) {
		if (docType.equals(DocType.WORD)) {
			return getImage("word.gif");
		} else if (docType.equals(DocType.SHEET)) {
			return getImage("sheet.gif");
		} else if (docType.equals(DocType.DATA)) {
			return getImage("data.gif");
		} else if (docType.equals(DocType.AGENDA)) {
			return getImage("agenda.gif");
		} else if (docType.equals(DocType.SKETCH)) {
			return getImage("sketch.gif");
		} else if (docType.equals(DocType.OPL)) {
			return getImage("opl.gif");
		} else if (docType.equals(DocType.COMMS)) {
			return getImage("comms.gif");
		} else if (docType.equals(DocType.RECORD)) {
			return getImage("record.gif");
		} else if (docType.equals(DocType.JOTTER)) {
			return getImage("jotter.gif");
		}
		return getImage("generic.gif");
	}


  public static Image getIconImage(String ext) {
		// Comparisons are exact and case-sensitive, so for example "TXT" gets the generic icon.
		if (ext.equals("java") || ext.equals("txt") || ext.equals("pl") || ext.equals("py") || ext.equals("css")) {
			return getImage("editor.gif");
		} else if (ext.equals("html") || ext.equals("htm") || ext.equals("gif") || ext.equals("jpg")) {
			return getImage("web.gif");
		}

		return getImage("generic.gif");
  }

}
