/*
 * Stands for a file or directory on the remote device, split into a parent directory that always
 * ends in a backslash and a name with no leading backslash. Each remote operation locks the RFSV
 * channel, sets its session path to the parent, and then issues a command with the bare name, so
 * the two steps must not interleave with another thread's. Attributes, size, modification date and
 * three uids are fetched once and cached until refreshDetails clears them; the in-use result is
 * cached on its own. The channels are transient, and readResolve rebuilds the object against the
 * link's current session layer.
 */
package jpl2.link;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import jpl2.PsionLink;
import jpl2.common.PsionDate;
import jpl2.documents.DocType;
import jpl2.link.channels.RFSVChannel;
import jpl2.link.channels.RPCSChannel;
import jpl2.link.layers.SessionLayer;

public class PsionFile implements Serializable {
	public static final int READ_ONLY = 0x01;
	public static final int HIDDEN = 0x02;
	public static final int SYSTEM = 0x04;
	public static final int DIRECTORY = 0x10;
	public static final int ARCHIVE = 0x20;
	public static final int VOLUME_LABEL = 0x40;
	public static final int NORMAL = 0x80;
	public static final int TEMPORARY = 0x100;
	public static final int COMPRESSED = 0x0800;

	private String parentDirectory = null;
	private String name = null;
	private transient RFSVChannel rfsv = null;
	private transient RPCSChannel rpcs = null;
	private boolean details = false;
	private int attributes = 0;
	private int size = -1;
	private long modified = -1;
	private int uid1 = -1;
	private int uid2 = -1;
	private int uid3 = -1;
	private Boolean beingUsed = null;

	/**
	 * The channels come from the session layer of the link current at construction time.
	 */
	public PsionFile(String name) {
		this(name, PsionLink.getLink().getSessionLayer());
	}

	public PsionFile(String parentDirectory, String name) {
		this(parentDirectory, name, PsionLink.getLink().getSessionLayer());
	}

	/**
	 * The full path must contain a backslash: "C:\\Docs\\a.txt" splits into parent "C:\\Docs" and
	 * name "a.txt", and the next constructor adds the trailing backslash.
	 */
	public PsionFile(String name, SessionLayer sessionLayer) {
		this(name.substring(0, name.lastIndexOf('\\')), name
				.substring(name.lastIndexOf('\\') + 1), sessionLayer);
	}

	public PsionFile(String parentDirectory, String name,
			SessionLayer sessionLayer) {
		if (!parentDirectory.endsWith("\\")) {
			parentDirectory = parentDirectory + "\\";
		}
		if (name.startsWith("\\")) {
			name = name.substring(1);
		}

		this.parentDirectory = parentDirectory;
		this.name = name;

		// Without a session layer both channels stay null, while every method that locks rfsv
		// needs it set.
		if (sessionLayer != null) {
			rfsv = sessionLayer.getRFSVChannel();
			rpcs = sessionLayer.getRPCSChannel();
		}
	}

	/**
	 * A deserialized file is replaced by a fresh one with no cached details, bound to the current
	 * link's channels.
	 */
	protected Object readResolve() throws ObjectStreamException {
		return new PsionFile(parentDirectory, name);
	}

	/*
	 * Open a file for reading or writing
	 */
	public int getHandle(boolean write) throws IOException {
		synchronized (rfsv) {
			rfsv.setSessionPath(parentDirectory);

			// A write handle comes from replaceFile and a read handle from openFile; the caller
			// owns the handle and must close it with rfsv.closeHandle.
			return (write) ? rfsv.replaceFile(512, name)
					: rfsv.openFile(0, name);
		}
	}

	public void refreshDetails() {
		details = false;
		beingUsed = null;
	}

	public RFSVChannel getRFSVChannel() {
		return rfsv;
	}

	/*
	 * Lists the entries of this directory.
	 */
	public PsionFile[] list() throws IOException {
		PsionFile[] files;

		synchronized (rfsv) {
			// Here this object is the directory being listed, so its own name is appended to the
			// parent path.
			String dir = parentDirectory + name;

			if (!dir.endsWith("\\")) {
				dir = dir + "\\";
			}

			rfsv.setSessionPath(dir);

			int handle = rfsv.openDir(18, "*");
			try {
				files = rfsv.readDir(handle, dir);
			} finally {
				// The directory handle is closed even if reading the entries fails.
				rfsv.closeHandle(handle);
			}
		}

		return files;
	}

	/*
	 * Determine whether the file exists or not.
	 */
	public boolean exists() throws IOException {
		synchronized (rfsv) {
			// A missing parent directory makes this return false without opening anything.
			if (rfsv.pathTest(parentDirectory)) {
				rfsv.setSessionPath(parentDirectory);

				int handle = rfsv.openDir(0, name);
				PsionFile[] files;
				try {
					files = rfsv.readDir(handle, parentDirectory);
				} finally {
					rfsv.closeHandle(handle);
				}

				// A file exists only when exactly one entry comes back and its name equals this
				// name exactly, compared case-sensitively.
				if (files.length == 1) {
					return files[0].name.equals(name);
				}
			}
		}
		return false;
	}

	public boolean inUse() {
		if (beingUsed != null) {
			return beingUsed;
		}

		if (isDirectory()) {
			return false;
		}

		if (rpcs == null) {
			return false;
		}

		try {
			// Opening for reading and closing at once is the test: an IN_USE error means another
			// user holds the file. Any other error goes to the link's handler and leaves the cache
			// empty, so the next call tries again.
			int handle = getHandle(false);
			rfsv.closeHandle(handle);
			beingUsed = Boolean.FALSE;
		} catch (EpocException e) {
			if (e.getErrorCode() == ErrorCode.IN_USE) {
				beingUsed = Boolean.TRUE;
			} else {
				PsionLink.handleException(e, true);
			}
		} catch (Exception e) {
			PsionLink.handleException(e, true);
		}

		// Still unknown after a failed check: report as not in use
		return beingUsed != null && beingUsed;
	}

	/*
	 * Deletes the file or directory.
	 */
	public synchronized void delete() throws IOException {
		// The file is locked before the channel, in the same order as getDetails, which
		// isDirectory calls below.
		synchronized (rfsv) {
			if (rfsv.pathTest(parentDirectory)) {
				rfsv.setSessionPath(parentDirectory);

				if (!isDirectory()) {
					// isDirectory may fetch details and so chooses between deleting a file and
					// removing a directory; a missing parent directory means nothing is deleted.
					rfsv.deleteFile(name);
				} else {
					rfsv.removeDir(name);
				}
			}
		}
	}

	public synchronized void setDetails(Object values[]) {
		// The array must hold, in order, Integer attributes, Integer size, Long modified date and
		// three Integer uids; another type throws ClassCastException. Setting them marks the
		// details as fetched, so getDetails will not ask the device again.
		attributes = ((Integer) values[0]).intValue();
		size = ((Integer) values[1]).intValue();
		modified = ((Long) values[2]).longValue();
		uid1 = ((Integer) values[3]).intValue();
		uid2 = ((Integer) values[4]).intValue();
		uid3 = ((Integer) values[5]).intValue();
		details = true;
	}

	/**
	 * Fetches only once; on failure the error is printed, fields keep their earlier values (-1 at
	 * first, but attributes 0, so no flag reads true), and the next call retries.
	 */
	private synchronized void getDetails() {
		if (details == false) {
			try {
				synchronized (rfsv) {
					rfsv.setSessionPath(parentDirectory);

					Object[] values = rfsv.remoteEntry(name);

					setDetails(values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getParent() {
		return parentDirectory;
	}

	// Remote status

	public int getSize() {
		getDetails();
		return size;
	}

	public long getModified() {
		getDetails();
		// The device date is converted to UTC milliseconds, and an hour is taken off when the RPCS
		// channel reports daylight saving; a converted 13:00 becomes 12:00.
		long millis = PsionDate.convertPsionDateToUTC(modified);
		if ((rpcs != null) && rpcs.inDaylightSaving()) {
			millis -= 60 * 60 * 1000;
		}
		return millis;
	}

	public void setModified(long millis) throws IOException {
		long date = PsionDate.convertUTCToPsionDate(millis);

		try {
			synchronized (rfsv) {
				rfsv.setSessionPath(parentDirectory);
				rfsv.setModified(date, name);
			}
			// The cached date changes only when the remote update succeeds; an IOException goes
			// to the caller.
			modified = date;
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Each flag getter fetches details if needed and tests one bit of the attribute word.
	 */
	public boolean isReadOnly() {
		getDetails();
		if ((attributes & READ_ONLY) != 0) {
			return true;
		}
		return false;
	}

	public boolean isHidden() {
		getDetails();
		if ((attributes & HIDDEN) != 0) {
			return true;
		}
		return false;
	}

	public boolean isSystem() {
		getDetails();
		if ((attributes & SYSTEM) != 0) {
			return true;
		}
		return false;
	}

	public boolean isDirectory() {
		// The parent entry ".." counts as a directory with no remote lookup.
		if (name.equals("..")) {
			return true;
		}
		getDetails();
		if ((attributes & DIRECTORY) != 0) {
			return true;
		}
		return false;
	}

	public boolean isArchive() {
		getDetails();
		if ((attributes & ARCHIVE) != 0) {
			return true;
		}
		return false;
	}

	public boolean isVolumeLabel() {
		getDetails();
		if ((attributes & VOLUME_LABEL) != 0) {
			return true;
		}
		return false;
	}

	public boolean isNormal() {
		getDetails();
		if ((attributes & NORMAL) != 0) {
			return true;
		}
		return false;
	}

	public boolean isTemporary() {
		getDetails();
		if ((attributes & TEMPORARY) != 0) {
			return true;
		}
		return false;
	}

	public boolean isCompressed() {
		getDetails();
		if ((attributes & COMPRESSED) != 0) {
			return true;
		}
		return false;
	}

	public DocType getType() {
		// This does not call getDetails, so the uids are -1 unless details were fetched or set
		// earlier.
		return new DocType(uid1, uid2, uid3);
	}

	@SuppressWarnings("nls")
	public String getTypeSuffix() {
		int index = name.lastIndexOf('.');
		if (index == -1) {
			return "";
		}

		// "Report.TXT" gives "txt", and "a." gives an empty string.
		return name.substring(index + 1).toLowerCase();
	}

	public String getTypeString() {
		DocType type = getType();
		if (type.isRegisteredDocType()) {
			return type.toString();
		} else {
			return getTypeSuffix();
		}
	}

	public String toString() {
		// The parent already ends in a backslash, so this is the full remote path.
		return parentDirectory + name;
	}
}
