/*
 * Holds what is known about one drive: its number, media type, battery status, attribute words,
 * uid, size, free space and label, all fixed at construction. Equality and hash code use only the
 * drive number, so two Drive objects for the same number are equal even when their label or free
 * space differ.
 */
package jpl2.link;

public class Drive {
	public static final int NOT_PRESENT = 0;
	public static final int NOT_KNOWN = 1;
	public static final int FLOPPY_DISK = 2;
	public static final int HARD_DISK = 3;
	public static final int CD_ROM = 4;
	public static final int RAM = 5;
	public static final int FLASH_DISK = 6;
	public static final int ROM = 7;
	public static final int REMOTE = 8;

	public static final int DEAD = 0;
	public static final int VERY_LOW = 1;
	public static final int LOW = 2;
	public static final int GOOD = 3;

	private int drive = -1;
	private int mediaType = -1;
	private int batteryStatus = -1;
	private int driveAttributes = -1;
	private int mediaAttributes = -1;
	private int uid = -1;
	private long size = -1;
	private long free = -1;
	private String label = null;

	public Drive(int drive, int mediaType, int batteryStatus,
			int driveAttributes, int mediaAttributes, int uid, long size,
			long free, String label) {
		this.drive = drive;
		this.mediaType = mediaType;
		this.batteryStatus = batteryStatus;
		this.driveAttributes = driveAttributes;
		this.mediaAttributes = mediaAttributes;
		this.uid = uid;
		this.size = size;
		this.free = free;
		this.label = label;
	}

	public int getDriveNumber() {
		return drive;
	}

	public char getDriveLetter() {
		// Drive number 0 gives 'A' and 2 gives 'C'.
		return (char) ('A' + drive);
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Only the drive number is compared, matching hashCode.
	 */
	public boolean equals(Object o) {
		if (o instanceof Drive) {
			if (((Drive) o).drive == drive) {
				return true;
			}
			return false;
		}

		return false;
	}

	public int hashCode() {
		return drive;
	}

	@SuppressWarnings("nls")
	public String toString() {
		// Drive 2 with label "Disk" prints as C: "Disk".
		return getDriveLetter() + ": \"" + getLabel() + "\"";
	}
}
