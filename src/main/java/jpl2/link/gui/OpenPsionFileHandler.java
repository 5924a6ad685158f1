/*
 * Opens a device file on the desktop. Registered document types are downloaded into memory and
 * handed to the built-in converter. For other types, a program is looked up by the file's type
 * suffix in a preference store; if none is set, the user is asked and the choice is saved. The
 * file is then downloaded to a temporary file and the program is launched on it. A program may be
 * stored as a four-character creator code, resolved through Apple's MRJ classes by reflection;
 * otherwise the path is stored as given. A Runner thread waits for each launched process.
 */
package jpl2.link.gui;

import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;

import jpl2.PsionLink;
import jpl2.common.Data;
import jpl2.common.Preference;
import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;
import jpl2.convert.gui.ConversionGUI;
import jpl2.documents.DocType;
import jpl2.link.PsionFile;
import jpl2.link.PsionFileInputStream;

public class OpenPsionFileHandler {

	/**
	 * Keys are type suffixes; values are program paths or creator codes.
	 */
	private Preference applications=new Preference(".jplAppPrefs",Resources.translate("@res:Programs_used_to_open_files_via_JPL"));

	private Preference prefs=JPLToolkit.getPreferences();

	/****************************************************************
	* Show File Prefs
	***************************************************************/
	public void showFilePrefsDialog(Frame f) {
		PreferenceDialog.showFilePrefs(f, this);
	}



	/****************************************************************
	* findApp
	* call [MRJFileUtils.findApplication]
	***************************************************************/
	private String findApp(String creatorCode) {
		try {
			if (PsionLink.DEBUG) System.out.println(creatorCode);
			// The MRJ classes are reached by reflection. Any failure, including their absence,
			// returns null, so callers fall back to the stored value.
			Class fileUtils=Class.forName("com.apple.mrj.MRJFileUtils");
			Class osType=Class.forName("com.apple.mrj.MRJOSType");
			Constructor ctor=osType.getDeclaredConstructor(new Class[] {String.class});
			Object o=ctor.newInstance(new Object[] {creatorCode});

			Method m=fileUtils.getDeclaredMethod("findApplication", new Class[] {osType});

			File f=(File) m.invoke(null,new Object[] {o});
			return f.getPath();

		} catch (Throwable t) {
			if (PsionLink.DEBUG) t.printStackTrace();
			return null;
		}
	}

	/****************************************************************
	* findAppCreator
	***************************************************************/
	private String findAppCreator(String app) {
		try {
			File f=new File(app);

			Class fileUtils=Class.forName("com.apple.mrj.MRJFileUtils");
			// Loaded only so that lookup fails early when the class is absent.
			Class.forName("com.apple.mrj.MRJOSType");

			// check the fileType is "APPL"
			Method m=fileUtils.getDeclaredMethod("getFileType", new Class[] {File.class});

			Object o=m.invoke(null,new Object[] {f});
			if (PsionLink.DEBUG) System.out.println(o);
			if (o==null) return null;
			if (!o.toString().equals("APPL")) {
				return null;
			}

			// only retrieve file creator if APPL
			m=fileUtils.getDeclaredMethod("getFileCreator", new Class[] {File.class});

			o=m.invoke(null,new Object[] {f});
			if (PsionLink.DEBUG) System.out.println(o);
			if (o==null) return null;
			// Files of type "APPL" with a real creator yield it; "????" is treated as no creator.
			if (o.toString().equals("????")) return null;

			return o.toString();

		} catch (Throwable t) {
			if (PsionLink.DEBUG) t.printStackTrace();
			return null;
		}
	}


	/****************************************************************
	* Download
	***************************************************************/
	private Data download(PsionFile f) throws IOException {

		// A modal progress dialog tracks a copy of exactly getSize() bytes into memory. The device
		// stream is closed even if the transfer throws. Returns null when the user cancels;
		// otherwise the dialog is closed by cancel().
		FileDownload fd=new FileDownload(PsionLink.getMainFrame(),true);
		fd.setCurrentFile(f);
		fd.setNumFiles(1);
		fd.setProgressMax(f.getSize());
		fd.setProgressValue(0);
		fd.show();

		PsionFileInputStream in=new PsionFileInputStream(f);
		ByteArrayOutputStream bout=new ByteArrayOutputStream(f.getSize());
		try {
			fd.transfer(f.getSize(), in, bout);
		} finally {
			in.close();
		}
		bout.flush();
		bout.close();

		if (fd.isCancelled()) return null;
		Data data=new Data(bout.toByteArray());
		fd.cancel();
		return data;
	}


	/****************************************************************
	* launchDefault
	***************************************************************/
	private Process launchDefault(String path,String argument) {
		try {
			// The path and argument go as separate array entries, so spaces in either are not
			// split. An IOException returns null, and launchApp then tries "open -a".
			return Runtime.getRuntime().exec(new String[] {path, argument});
		} catch (IOException e) {
			return null;
		}
	}

	/****************************************************************
	* launchOSXapp
	* uses open -a myApp myFile
	**************************************************************/
	private Process launchOSXApp(String path, String argument) throws IOException {

		try {
			return Runtime.getRuntime().exec(new String[] {"open", "-a", path, argument}); // open -a app file
		} catch (IOException e) {
			return null;
		}
	}

	/****************************************************************
	* launchApp
	***************************************************************/
	private void launchApp(String path, File f) throws IOException {
		if (PsionLink.DEBUG) System.out.println(path+":"+f);
		Process p=null;

		p=launchDefault(path,f.getAbsolutePath());

		if (p==null) {
			p=launchOSXApp(path, f.getAbsolutePath());
		}

		if (p!=null) {
			// The temporary file is deleted only when neither launch method starts a process.
			new Runner(f,p).start();
		} else {
			// delete the temp file
			f.delete();
		}
	}


	/****************************************************************
	* promptUserForApp
	***************************************************************/
	private String promptUserForApp(String ext) {
		// prompt the user for a file
		JPLToolkit tk=JPLToolkit.getToolkit();

		File f=tk.chooseOpenFile(PsionLink.getMainFrame(), Resources.translate("@res:Choose_a_program_to_open",new Object[] {ext}));

		if (f==null) return null;

		return f.toString();
	}


	/****************************************************************
	* setAppPath
	***************************************************************/

	public void setAppPath(String key, String value) {
		// When a creator code is found, it is stored instead of the path.
		String creator=findAppCreator(value);

		if (creator==null) {
			applications.setPreference(key, value);
		} else {
			// can actually find a valid creator at specified path
			applications.setPreference(key, creator);
		}
	}




	/****************************************************************
	* getAppPath
	***************************************************************/
	public String getAppPath(String key) {
		String app=applications.getPreference(key,null);
		if (app==null) return null;

		//if it's a creator, try and convert to a path.
		if (app.length()==4) {
			String path=findApp(app);
			if (path!=null) return path;
		}
		return app;
	}


	/****************************************************************
	* getFileTypes
	***************************************************************/
	public Enumeration<?> getFileTypes() {
		// type= file type suffix entry
		// app = application path or creator code
		return applications.getPreferenceKeys();
	}





	/****************************************************************
	* openPsionFile
	* Should actually be threaded so multiple documents can be opened
	* at the same time
	***************************************************************/

	public void openPsionFile(PsionFile f) throws IOException {


		DocType psionType=f.getType();
		String type=f.getTypeSuffix();

		// Registered types never touch the program preferences or temporary files.
		if (psionType.isRegisteredDocType()) {
			//open document in JPL

			Data data=download(f);
			if (data==null) return;

			ConversionGUI.openDocument(f.getName(),data);
			return;
		}


		// lookup suffix in preferences
		String app=getAppPath(type);
		if (app==null) {
			// prompt the user for a file
			app=promptUserForApp(type);
			// The user cancelled the chooser, so nothing is downloaded.
			if (app==null) return; // canceled

			setAppPath(type, app);
		}


		// create a temporary file with suffix
		String suffix=type;
		String name=f.getName();
		// The temporary file takes its name and suffix from the device name's last dot. Example:
		// "Notes.txt" gives name "Notes" and suffix "txt". With no dot, the whole name is kept and
		// the suffix is the type suffix.
		int idx=name.lastIndexOf('.');
		if (idx!=-1) {
			suffix=name.substring(idx+1);
			name=name.substring(0,idx);
		}

		File tmp=JPLToolkit.createTemporaryFile(name,suffix);
		// A null temporary file stops the method before any download.
		if (tmp==null) return;

		Data data=download(f);
		if (data==null) return;

		OutputStream out=new BufferedOutputStream(new FileOutputStream(tmp));
		try {
			out.write(data.getBuffer());
			out.flush();
		} finally {
			out.close();
		}

		// The program is launched only after the data is written and the stream is closed.
		launchApp(app, tmp);
	}// end openPsionFile

	/****************************************************************
	* Runner that waits for a process to complete
	***************************************************************/

	public class Runner extends Thread {

		private File file=null;
		private Process process=null;


		public Runner(File file,Process process) {
			this.file=file;
			this.process=process;
		}

		public void run() {
			try {

				// The output stream is fetched but not read, and waitFor blocks until the process
				// exits. Exceptions here are ignored.
				process.getInputStream();
				process.waitFor();

			} catch (Exception e) {

			}

			if (PsionLink.DEBUG) {
				System.out.println(Resources.translate("@res:debug:process_done"));

			}
		};
	}
}
