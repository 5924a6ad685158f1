/*
 * Backs up a Psion drive into a zip archive on the host and restores a drive from such an archive,
 * using the session layer's RFSV and RPCS channels. doBackup walks the drive breadth-first:
 * getfiles lists the directory named by the shared path field, process queues subdirectories in
 * directories and files in the parallel archive and archive_path vectors, and CreateArchive then
 * writes one entry per directory and per file. In an incremental backup, unchanged files are
 * copied from the previous archive instead of being read from the device. A FileDownload dialog
 * shows progress and carries cancellation, and the name of the last archive for each drive and
 * machine UID is kept in preferences.
 */
package jpl2.link.backup;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jpl2.Machine;
import jpl2.PsionLink;
import jpl2.common.Preference;
import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.Drive;
import jpl2.link.PsionFile;
import jpl2.link.PsionFileInputStream;
import jpl2.link.PsionFileOutputStream;
import jpl2.link.channels.ClipBdChannel;
import jpl2.link.channels.RFSVChannel;
import jpl2.link.channels.RPCSChannel;
import jpl2.link.gui.FileDownload;
import jpl2.link.layers.SessionLayer;

public class PsionBackup {
    private RFSVChannel rfsv=null;
    private RPCSChannel rpcs=null;
    private String     currentDir="";
    private String     nextDir="";
    private String     driveLetter="";
    /**
     * Listing produced by the latest getfiles call and consumed by the following process call.
     */
    private PsionFile[] files=null;
    /**
     * Parallel queues: the same index holds a file's name here and its directory path in
     * archive_path, so CreateArchive always removes both heads together.
     */
    private Vector      archive=new Vector();
    private Vector      archive_path=new Vector();
    /**
     * During the walk this is the queue of directories still to list; doBackup then replaces it
     * with every visited directory, for createDirectories.
     */
    private Vector      directories = new Vector();
    private String     path="";
    private Properties  processes=new Properties();
    private Enumeration keys=processes.keys();
    private SessionLayer sessionLayer=null;
    /**
     * Count of files queued by process; it is reset per drive and used as the dialog's file count
     * during the walk.
     */
    private int        totalFiles=0;
    private int        curFile=0;
    
    private FileDownload fileDownload = new FileDownload(PsionLink.getMainFrame(), true);
    private Preference prefs = JPLToolkit.getPreferences();
    private JPLToolkit tk    = JPLToolkit.getToolkit();
	
	private String backupName = "";
	private String incBackupName = "";
	private Vector failedFiles = new Vector();
	private int numBackedUp = 0;
	private int numDownloaded = 0;
	private int numRestored = 0;
	private int numUploaded = 0;

	/**
	 * Supplies the UID that keys the backup preferences, and the backup folder.
	 */
	private Machine machine = null;

    /**
     * Constructor PsionBackup.
     * @param sessionLayer
     */
    public PsionBackup(SessionLayer sessionLayer) {
	    // Stores the RFSV channel and queries its session path; a failure there is passed to
	    // PsionLink.handleException, so construction still completes.
	    setRFSVChannel(sessionLayer.getRFSVChannel());
	    setRPCSChannel(sessionLayer.getRPCSChannel());
	    this.sessionLayer = sessionLayer;
	    this.machine = new Machine(sessionLayer, prefs);
    }

	/**
	 * Loops until the machine has a backup folder, asking the user for a name each time:
	 * cancelling the dialog cancels fileDownload and returns null, a blank name asks again, and a
	 * name that setName rejects shows a message and asks again.
	 */
	public File getBackupFolder() {
		machine.getUIDString();
		File backupFolder = machine.getBackupFolder();

		while(backupFolder == null) {
			String newName = tk.doTextInputDialog(PsionLink.getMainFrame(), "@res:title:nameRequired", "@res:message:nameRequired", Resources.translate("@res:misc:mypsion"));
			if(newName == null) {
				fileDownload.cancel();
				return null;
			}
			newName = newName.trim();
			if(!newName.equals("")) {
				try {
					machine.setName(newName);
					backupFolder = machine.getBackupFolder();
				} catch(IllegalArgumentException iae) {
					tk.showMessageDialog(PsionLink.getMainFrame(), "@res:title:nameTaken", Resources.translate("@res:message:nameTaken", new Object[] {newName}));
				}
			} 
		}
		return backupFolder;
	}
    
    /**
     * Replaces the progress dialog with one titled for backing up and zeroes the counters that
     * finished reports.
     */
    public void startBackups(Frame parent) {
		fileDownload = new FileDownload(parent, "@res:title:backingUp");
		fileDownload.show();
		numBackedUp = 0;
		numDownloaded = 0;
		failedFiles.removeAllElements();
    }

    /**
     * Replaces the progress dialog with one titled for restoring and zeroes the counters that
     * restoreFinished reports.
     */
    public void startRestore(Frame parent) {
		fileDownload = new FileDownload(parent, "@res:title:restoring");
		fileDownload.show();
		numRestored = 0;
		numUploaded = 0;
		failedFiles.removeAllElements();
    }

	/*
	 * Loop through the list of open files on the Psion, and ask the user if we should close them.
	 */
	public Properties closeOpenFiles(Drive[] drives) throws IOException {
		// Close any open files on the drive so that we can back it up.
		Properties closedFiles = new Properties();
		
		// Once the user answers "yes all", every later file is closed without asking.
		boolean yesAll = false;
		if(drives.length != 0)
		{
		// Only the first drive is queried; the result is a flat array of program and file pairs,
		// so the loop steps by two. With no drives, an empty map is returned.
		String[] filesOpen = rpcs.getOpenFiles(drives[0]);
		for (int i=0;i<filesOpen.length;i+=2) {
			String program = filesOpen[i];
			String file = filesOpen[i+1];
			boolean closeFile = yesAll;
			if (!closeFile) {
				// A program with no file name can't be stopped from here, so the user is only
				// asked to close it.
				if (file==null || file.trim().equals("")) {
					 tk.showMessageDialog(PsionLink.getMainFrame(), "@res:title:pleaseClose", program);
				} else {
					 String result = tk.doMultipleQueryDialog(PsionLink.getMainFrame(), "@res:title:closeFile", file);
					 if( result.startsWith("yes") ) closeFile = true;
					 if( result.equals("yes all")  ) yesAll = true;
				}
			}
			if (closeFile) {
				// Only programs that are running are stopped and recorded, so openClosedFiles
				// restarts just those.
				if (rpcs.isProgramRunning(file) ) {
					rpcs.stopProgram(file);
					closedFiles.put(file, program);
				}
			}
		}
		}
		
		// Maps each stopped file to its program, for openClosedFiles.
		return closedFiles;
	}

	/**
	 * Restarts each program stopped by closeOpenFiles with the file it had open.
	 */
	public void openClosedFiles(Properties closedFiles) throws IOException {
		Enumeration enumKeys = closedFiles.keys();
		while(enumKeys.hasMoreElements()) {
			String file = (String)enumKeys.nextElement();
			String app = closedFiles.getProperty(file);
			rpcs.executeProgram(app, file);
		}
	}

	public File getLastBackup(Drive drive) {
		File backupFolder = machine.getBackupFolder();
		if(backupFolder == null) return null;
		return getLastBackup(backupFolder, drive);
	}
	
	/**
	 * Looks up the preference key "previousBackupDrive-<letter>-<UID>"; the returned File may not
	 * exist, which CreateArchive checks.
	 */
	public File getLastBackup(File backupFolder, Drive drive) {
		String UID = machine.getUIDString();
		String backupName  = prefs.getPreference("previousBackupDrive-"+drive.getDriveLetter()+"-"+UID, null);
		if(backupName != null) {
			return new File(backupFolder, backupName);
		} else {
			return null;
		}
	}

	/*
	 * Back up the specified drive from the psion into <backupFolder>.
	 * If doFullBackup is false, then try to do an incremental backup from a previous backup.
	 */
	public void doBackup(File backupFolder, Drive drive, boolean doFullBackup) throws IOException {
		char letter = drive.getDriveLetter();
		driveLetter = String.valueOf(letter);
		// Each drive starts with a reset dialog and an empty path, so the walk begins at the drive
		// root.
		fileDownload.reset();
		fileDownload.setTitle(Resources.translate("@res:title:backingUpDrive", new Object[] {driveLetter}));
        path="";
        // Each drive starts with its own count and no entries left from an earlier, cancelled run.
        totalFiles=0;
        archive.removeAllElements();
        archive_path.removeAllElements();
        directories.removeAllElements();
        
        // Lists and queues the root first; the loop below then takes directories in the order they
        // were queued.
        getfiles();
		process();

		Vector allDirectories = new Vector();
	    while (!directories.isEmpty()) {
	        fileDownload.setNumFiles(totalFiles);
	        path="";
            String curpath = (String)directories.elementAt(0);
	        path = curpath;
		    directories.removeElementAt(0);
		    allDirectories.addElement(curpath);
	        // Cancelling stops the walk between directories, and the return below then writes no
	        // archive.
	        if (fileDownload.isCancelled()) break;
	        getfiles();
	        process();
	    }
	    if (fileDownload.isCancelled()) return;
	    
	    fileDownload.setNumFiles(totalFiles);
	    // The emptied queue is replaced with every visited directory, so the archive holds an
	    // entry for each, empty ones included.
	    directories = allDirectories;
        String archiveName = CreateArchive(backupFolder, drive, !doFullBackup);
        // CreateArchive returns null when cancelled, so the stored previous backup only ever names
        // a completed archive.
        if(archiveName != null) {
           	// Remember this as the previous backup of the drive.
           	String UID = machine.getUIDString();
           	prefs.setPreference("previousBackupDrive-"+driveLetter+"-"+UID, archiveName);
        }
    }

	public boolean isCancelled() {
		return fileDownload.isCancelled();
   	}

	/**
	 * The summary dialog appears only if the run was not cancelled; the progress dialog is closed
	 * either way.
	 */
	public void finished() {
		boolean wasCancelled = fileDownload.isCancelled();
		fileDownload.cancel();
		if(!wasCancelled) {
			String msg = Resources.translate("@res:message:backupSuccessReport", new Object[] {new Integer(numBackedUp)})+"\n"+
			             Resources.translate("@res:message:backupDownloadReport", new Object[] {new Integer(numDownloaded)})+"\n"+
			             Resources.translate("@res:message:backupErrorReport", new Object[] {new Integer(failedFiles.size())});
			JPLToolkit.getToolkit().showMessageDialog(PsionLink.getMainFrame(), "@res:title:backupDone", msg);
		}
    }

	/**
	 * Same as finished, but reports the restore counters.
	 */
	public void restoreFinished() {
		boolean wasCancelled = fileDownload.isCancelled();
		fileDownload.cancel();
		if(!wasCancelled) {
			String msg = Resources.translate("@res:message:restoreSuccessReport", new Object[] {new Integer(numRestored)})+"\n"+
			             Resources.translate("@res:message:restoreUploadReport", new Object[] {new Integer(numUploaded)})+"\n"+
			             Resources.translate("@res:message:restoreErrorReport", new Object[] {new Integer(failedFiles.size())});
			JPLToolkit.getToolkit().showMessageDialog(PsionLink.getMainFrame(), "@res:title:restoreDone", msg);
		}
    }
    
    public void close() {
		fileDownload.cancel();
	}

    /**
     * Lists "X:" for the root or "X:" followed by the backslash-led path, e.g. "C:\Docs", into
     * files.
     */
    private void getfiles() throws IOException {
        PsionFile dir=null;
         if (path.equals( "") ) {
             dir = new PsionFile (driveLetter + ":","",sessionLayer);
         }
         else {
			 dir = new PsionFile (driveLetter + ":"+path,"",sessionLayer); 
		}
		files = dir.list();
    }
    
	/**
	 * Turns each path such as "\Docs\Sub" into the entry "/Docs/Sub/"; the trailing slash makes
	 * ZipEntry.isDirectory true, which restoreDrive relies on to recreate it with makeDir.
	 */
	private void createDirectories(ZipOutputStream outStream, Vector directories) throws IOException {
		for(int i = 0; i < directories.size(); i++) {
			String dir = (String)directories.elementAt(i);
			dir = dir.replace('\\', '/')+'/';
			ZipEntry dirEntry = new ZipEntry(dir);
			outStream.putNextEntry(dirEntry);
			outStream.closeEntry();
		}
		// Flushes once, after all directory entries and before any file entry.
		outStream.flush();
	}

	private String makeBackupName(String driveLetter) {
		Date date = new Date();
		// Day abbreviation, day, full month name, year, hour and minute, with names in the default
		// locale. A second backup of the same drive within the same minute gets the same name
		// here, and CreateArchive numbers it.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-dd-MMMM-yyyy-HH-mm");
		return "backup-"+driveLetter+"-"+dateFormat.format(date)+".zip";
	}

    /**
     * Writes the archive and returns its file name, or null if cancelled. A file whose download or
     * copy throws is added to failedFiles and the loop goes on to the next file.
     */
    private String CreateArchive( File backupFolder, Drive drive, boolean incremental) throws IOException {		
	    File oldBackupFile = getLastBackup(backupFolder, drive);
	    // An incremental backup needs an existing previous archive, else every file is downloaded.
	    if(oldBackupFile == null || !oldBackupFile.exists()) incremental = false; // Do a full backup instead.
		
	    String baseName = makeBackupName(String.valueOf(drive.getDriveLetter()));
	    // A name already taken gets a number, e.g. "...-14-07(2).zip", so the earlier archive is kept.
	    String archiveName = baseName;
	    // Tries "(2)", then "(3)" and so on until the name is free in backupFolder.
	    for(int n = 2; new File(backupFolder, archiveName).exists(); n++) archiveName = baseName.replace(".zip", "("+n+").zip");
	    File archiveFile = new File(backupFolder, archiveName);
        ZipOutputStream outStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveFile),4096));
        
		createDirectories(outStream, directories);
		directories.removeAllElements();
		
		// Old entries are indexed by name so each file's earlier copy is found in one lookup.
		ZipFile oldZipFile = incremental ? new ZipFile(oldBackupFile) : null;
		Hashtable oldzip = new Hashtable();
		if(incremental) {
			Enumeration entries = oldZipFile.entries();
			while(entries.hasMoreElements()) {
				ZipEntry ent = (ZipEntry)entries.nextElement();
				oldzip.put(ent.getName(), ent);
			}
		}

		failedFiles.removeAllElements();
        
	    while (!archive.isEmpty()) {
	        // The dialog shows the number of files still to do, counting the current one.
	        fileDownload.setNumFiles(archive.size());
			String filename=(String)archive.elementAt(0);
			String path=(String)archive_path.elementAt(0);
			PsionFile archivefile = new PsionFile(path+"\\",filename,sessionLayer);
			fileDownload.setCurrentFile(archivefile);
			// A root file "a.txt" with path "" gives "/a.txt" and then "a.txt"; path "\Docs" gives
			// "Docs/a.txt". This must match the names in the old archive for the lookup to work.
			String zipEntryName = path.replace('\\', '/')+'/'+filename;
			if(zipEntryName.startsWith("/")) zipEntryName = zipEntryName.substring(1);
            
			ZipEntry oldEntry = null;
            boolean modified = true;
            try {
				if(incremental) {
					// Don't do this if we're not doing an incremental backup.
					oldEntry = (ZipEntry)oldzip.get(zipEntryName);
					// A file counts as unchanged only if the old archive has an entry of the same
					// name with an equal modified time and size. Zip entry times hold only even
					// seconds, so the times are compared to two seconds.
					modified = (oldEntry==null);
					if(!modified) {
						// Compare last modified time stamp and file size with the previous backup.
						long time1 = archivefile.getModified();
						long time2 = oldEntry.getTime();
						long size1 = archivefile.getSize();
						long size2 = oldEntry.getSize();
						// Example: 10001 ms and 11999 ms both divide to 5, so they count as the
						// same time.
						if( Math.floorDiv(time1, 2000) != Math.floorDiv(time2, 2000) ) modified = true;
						else if( size1 != size2 ) modified = true;
					}
				}
              
				if(modified) {
					writeEntry(outStream, zipEntryName, archivefile, fileDownload);
					numDownloaded++;
				} else {
					writeZipEntry(oldZipFile, oldEntry, outStream, zipEntryName, fileDownload);
				}
				numBackedUp++;	
			} catch (Exception e) {
				System.out.println(e.toString());
				failedFiles.addElement(archivefile);
			}
			// A cancelled backup deletes the partial archive and returns null, so the preference
			// is not updated.
			if ( fileDownload.isCancelled() ) {
	            outStream.close();
	            if(oldZipFile != null) oldZipFile.close();
	            archiveFile.delete();
	            return null;
			}            
	        
		    // The heads are removed only after the file is handled, keeping both vectors aligned.
		    archive.removeElementAt(0);
	        archive_path.removeElementAt(0);
	    }
        
	    outStream.flush();
	    outStream.close();
     
	    if(oldZipFile != null) oldZipFile.close();
	    
	    return archiveName;
	}
    	
	/**
	 * Compresses one device file into a new entry stamped with the device's modified time; the
	 * device stream is closed even when the transfer throws.
	 */
	static void writeEntry(ZipOutputStream stream, String filename, PsionFile file, FileDownload fileDownload) throws IOException {
		byte[] buffer = new byte[2048];
		ZipEntry entry = new ZipEntry(filename);
		entry.setMethod(ZipEntry.DEFLATED);
		entry.setTime(file.getModified());
		PsionFileInputStream in =new PsionFileInputStream(file);
		stream.putNextEntry(entry);
		int remaining = file.getSize();
		
		try {
			fileDownload.transfer(remaining, in, stream);
		} finally {
			in.close();
		}
		stream.closeEntry();
	}

	/**
	 * Copies an unchanged file's uncompressed data from the old archive into a new entry with the
	 * old entry's time, so the next incremental backup still sees it as unchanged.
	 */
	private void writeZipEntry(ZipFile zipFile, ZipEntry oldEntry, ZipOutputStream stream, String zipEntryName, FileDownload fileDownload) throws IOException {
		InputStream in = new BufferedInputStream(zipFile.getInputStream(oldEntry));
		ZipEntry entry = new ZipEntry(zipEntryName);
		entry.setMethod(ZipEntry.DEFLATED);
		entry.setTime(oldEntry.getTime());		
		stream.putNextEntry(entry);
		long remaining = oldEntry.getSize();
		
		fileDownload.transfer((int)remaining, in, stream);
		
		stream.closeEntry();
		in.close();
	}
    
    /**
     * Subdirectory paths grow from the current path, e.g. "" becomes "\Docs", and then
     * "\Docs\Sub".
     */
    private void process() {
        for (int i=0;i<files.length;i++) {
            if (files[i].isDirectory()) 
            {
				// Directory
				String dirpath = path+"\\"+files[i].getName();
                directories.addElement(dirpath); 
                // Include empty directories in the backup
            }
            else {
				archive.addElement(files[i].getName());
                // Only files are counted; directories are not.
                totalFiles++;
				archive_path.addElement(path);
            }
        }
    }
    
    public void processdirectory(){
    }
    
    private void setRFSVChannel(RFSVChannel rfsv) {
        this.rfsv=rfsv;
        try{
            String path=null;
            synchronized(rfsv){
                path=rfsv.sessionPath();
            }
        }catch (Exception e) {
            PsionLink.handleException(e, true);
        }
    }

    /**
     * Method setRPCSChannel
     * @param rpcs
     */
    private void setRPCSChannel(RPCSChannel rpcs) {
        this.rpcs=rpcs;
    }

	/**
	 * Directory entries are recreated on the device while the archive is scanned, before any file
	 * is written. The file entries are then restored in archive order, and an entry that fails is
	 * added to failedFiles while the rest go on.
	 */
	public void restoreDrive(Drive drive, File archiveFile) throws IOException {
		// Open the archive we're going to restore from.
		
		char letter = drive.getDriveLetter();
		driveLetter = String.valueOf(letter);
		fileDownload.reset();
		fileDownload.setTitle(Resources.translate("@res:title:restoringDrive", new Object[] {driveLetter}));
		
		ZipFile zipFile = new ZipFile(archiveFile);
		Enumeration entries = zipFile.entries();
		Vector entriesList = new Vector();
		Vector failedEntries = new Vector();
		
		while(entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry)entries.nextElement();
			if(!entry.isDirectory()) entriesList.addElement(entry);
			else makeDir(drive, entry);
		}
		
		ClipBdChannel clipBdChannel = sessionLayer.getClipBdChannel();
		// The clipboard channel is disabled while files are written and enabled again after the
		// loop.
		if(clipBdChannel != null) sessionLayer.disableChannel(clipBdChannel, true);
		
		// Restore the contents of the archive one file at a time.		
		fileDownload.setNumFiles(entriesList.size());
		while(entriesList.size()>0) {
			// Cancelling stops before the next entry, so no file is replaced by an empty one.
			if(fileDownload.isCancelled()) break;
			ZipEntry entry = (ZipEntry)entriesList.firstElement();
			entriesList.removeElementAt(0);
			
			try {
				restoreEntry(drive, zipFile, entry);
				numRestored++;
				numUploaded++;
			} catch(Exception e) {
				failedFiles.addElement(entry);
				e.printStackTrace();
			}
			// The dialog count drops by one per entry, restored or failed.
			fileDownload.setNumFiles(entriesList.size());
		}

		if(clipBdChannel != null) sessionLayer.disableChannel(clipBdChannel, false);
		zipFile.close();
	}
	
	/**
	 * Example: "/Docs/Sub/" becomes "\Docs\Sub\", then "Docs\Sub\", and then "C:\Docs\Sub\"; it is
	 * created only if pathTest reports that it is missing.
	 */
	private void makeDir(Drive drive, ZipEntry entry) throws IOException {
		// Make a single directory.
		String name = entry.getName();
		name = name.replace('/', '\\');
		if(name.charAt(0) == '\\') name = name.substring(1);
		if(!name.endsWith("\\")) name += "\\";
		String psionDir = drive.getDriveLetter()+":\\"+name;
		if(!rfsv.pathTest(psionDir)) rfsv.makeDir(psionDir);
	}
	
	/**
	 * Maps the entry name to a device path the same way makeDir does, then writes the entry's data
	 * over it through a PsionFileOutputStream.
	 */
	private void restoreEntry(Drive drive, ZipFile zipFile, ZipEntry entry) throws IOException {
		String name = entry.getName();
		name = name.replace('/', '\\');
		if(name.charAt(0) == '\\') name = name.substring(1);
		PsionFile psionFile = new PsionFile(drive.getDriveLetter()+":\\"+name, sessionLayer);

		long size = entry.getSize();
		fileDownload.setCurrentFile(name, size);
		InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
		PsionFileOutputStream out = new PsionFileOutputStream(psionFile);
		try {
			// On failure both streams are closed and the exception is rethrown, so restoreDrive
			// records the entry as failed.
			fileDownload.transfer((int)size, in, out);
		} catch(IOException e) {
			// Both are closed so that the file is not left open on the device.
			in.close();
			out.close();
			throw e;
		}

		in.close();
		long time = entry.getTime();
		// ZipEntry.getTime gives -1 when no time is stored, and in that case the device's own time
		// is kept.
		if(time >= 0L) {
			psionFile.setModified(time);
		}
		// Flush and close both refresh the file's details through PsionFileOutputStream.
		out.flush();
		out.close();
	}
}
