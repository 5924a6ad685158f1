/*
 * Acts as the client side of a remote file system protocol carried on a server channel. Each
 * request method builds a frame in the shared frameData buffer, sends it with sendFrame, then
 * blocks in receiveFrame until the reply arrives. A request frame is a 16-bit operation code, a
 * 16-bit operation id and then arguments specific to the operation. Incoming bytes come in through
 * partialFrameReceived and completeFrameReceived, which assemble frames and queue the complete
 * ones for the waiting caller. checkReplyStatusAndID validates each reply header and returns the
 * status, and the caller then reads any payload that follows. The request methods are synchronized
 * on the channel, so only one exchange runs at a time, and the wait inside receiveFrames releases
 * that lock so the frame methods can deliver the reply.
 */
package jpl2.link.channels;

import java.io.IOException;
import java.util.Vector;

import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.link.Drive;
import jpl2.link.ErrorCode;
import jpl2.link.PsionFile;
import jpl2.link.PsionLinkException;

public class RFSVChannel extends ServerChannel {

    // Remote File System Server operation codes
    public static final int CLOSE_HANDLE = 0x0001;
    /**
     * Each of these codes is written unchanged as the first 16-bit field of a request by the
     * method that uses it, so renumbering one changes what is sent on the wire.
     */
    public static final int OPEN_DIR = 0x0010;
    /**
     * Not a request code: checkReplyStatusAndID requires every reply frame to begin with this
     * value.
     */
    public static final int REPLY = 0x0011;
    public static final int READ_DIR = 0x0012;
    public static final int GET_DRIVE_LIST = 0x0013;
    public static final int VOLUME = 0x0014;
    public static final int SET_VOLUME_LABEL = 0x0015;
    public static final int OPEN_FILE = 0x0016;
    public static final int TEMP_FILE = 0x0017;
    public static final int READ_FILE = 0x0018;
    public static final int WRITE_FILE = 0x0019;
    public static final int SEEK_FILE = 0x001A;
    public static final int DELETE = 0x001B;
    public static final int REMOTE_ENTRY = 0x001C;
    public static final int FLUSH = 0x001D;
    public static final int SET_SIZE = 0x001E;
    public static final int RENAME = 0x001F;
    public static final int MK_DIR_ALL = 0x0020;
    public static final int RM_DIR = 0x0021;
    public static final int SET_ATT = 0x0022;
    public static final int ATT = 0x0023;
    public static final int SET_MODIFIED = 0x0024;
    public static final int MODIFIED = 0x0025;
    public static final int SET_SESSION_PATH = 0x0026;
    public static final int SESSION_PATH = 0x0027;
    public static final int READ_WRITE_FILE = 0x0028;
    public static final int CREATE_FILE = 0x0029;
    public static final int REPLACE_FILE = 0x002A;
    public static final int PATH_TEST = 0x002B;
    public static final int LOCK = 0x002D;
    public static final int UNLOCK = 0x002E;
    public static final int OPEN_DIR_UID = 0x002F;
    public static final int DRIVE_NAME = 0x0030;
    public static final int SET_DRIVE_NAME = 0x0031;
    public static final int REPLACE = 0x0032;

    /**
     * Grows without bound; nextOperationId masks it, so the ids sent stay in the 16-bit range.
     */
    private int operationId = 0;
    /**
     * Holds -1 until setChannel is called; in this class it is only stored and returned.
     */
    private int channel = -1;
    /**
     * Request buffer reused by every operation. Each method clears it and sets its length to zero
     * first, so bytes left over from a longer earlier request are never sent.
     */
    private Data frameData = new Data(2048);
    private boolean frameReceived = false;

    /**
     * Cached session path. sessionPath fills it, setSessionPath clears it after a successful
     * change, and setSessionPath also uses it to skip a redundant request.
     */
    private String path = null;
    private boolean connectionMade = false;

    private int nextOperationId() {
	// The mask keeps ids within what checkReplyStatusAndID reads with readUnsignedShort. For
	// example, when the counter reaches 65536 the id sent is 0, and a counter of 65537 gives 1.
	return operationId++ & 0xFFFF;
    }

    public int getChannel() {
	return channel;
    }

    public void setChannel(int channel) {
	this.channel = channel;
    }

    public void connected() {
	synchronized (this) {
	    connectionMade = true;
	    // Wakes every thread waiting on this monitor, including any thread blocked in
	    // receiveFrames.
	    notifyAll();
	}
    }

    public boolean isConnected() {
	synchronized (this) {
	    return connectionMade;
	}
    }

    /**
     * receivedFrame collects the pieces of the frame now arriving, and receivedFrames queues
     * finished frames until receiveFrames collects them.
     */
    private Data receivedFrame = new Data();
    private Vector receivedFrames = new Vector(); // Data

    synchronized public void completeFrameReceived(Data data)
	throws IOException {
	// The last piece is appended first, so the queued frame holds every byte passed to
	// partialFrameReceived plus this one.
	receivedFrame.append(data);
	receivedFrame.reset();
	// A new Data is built from the accumulated bytes. The accumulator is then rewound and
	// truncated so the next frame starts empty.
	receivedFrames.addElement(new Data(receivedFrame));
	receivedFrame.reset();
	receivedFrame.setLength(0);
	// Wakes receiveFrames, which then checks whether the queue has grown.
	notifyAll();
    }

    synchronized public void partialFrameReceived(Data data)
	throws IOException {
	// Does not notify, so a waiting receiver stays blocked until the frame is complete.
	receivedFrame.append(data);
    }

    // Receive a single rfsv frame, blocking until an entire frame has
    // arrived.
    synchronized public Data receiveFrame() throws IOException {
	return receiveFrames(1)[0];
    }

    // Receive rfsv frames, blocking until `numFrames' frames have
    // arrived. Throws if a wait times out or if the number of frames
    // received differs from `numFrames'.
    synchronized public Data[] receiveFrames(int numFrames)
	throws IOException {
	// Clears out frames queued before this call. completeFrameReceived needs the same lock, so a
	// reply delivered from another thread after sendFrame is queued only once wait releases the
	// lock, and this clear cannot discard it.
	receivedFrames.removeAllElements();
	int i = 0;
	while (i < numFrames) {
	    // Each expected frame gets its own wait of up to 60000 ms, so three frames can take up to
	    // three minutes in total.
	    int timeout = 60000;
	    try {
		wait(timeout);
	    }
	    catch (InterruptedException ie) {
		throw new PsionLinkException(PsionLinkException.INTERRUPTED_CONNECTION);
	    }
	    // Any wake-up that leaves the queue short counts as a timeout. For example, when i is 1
	    // the queue must already hold two frames; a notify that arrives without a new frame also
	    // ends up here.
	    if (receivedFrames.size() < i + 1) {
		// We timed out
		throw new PsionLinkException(PsionLinkException.FRAME_RECEIVE_TIMED_OUT);
	    }
	    else {
		i++;
	    }
	}
	// Extra frames that were queued during the last wait make the count exceed numFrames, and that
	// case is reported with the same timeout code.
	if (receivedFrames.size() != numFrames) {
	    // We got too many frames back
	    throw new PsionLinkException(PsionLinkException.FRAME_RECEIVE_TIMED_OUT);
	}
	Data[] frames = new Data[numFrames];
	receivedFrames.copyInto(frames);
	return frames;
    }

    // Returns the status code from the reply frame. Throws an
    // IOException if the frame is malformed.
    public int checkReplyStatusAndID(Data data, int operationId)
	throws IOException {
	// Extract fields from reply
	int reply = data.readShort();
	// Reply header: a 16-bit REPLY code, then the 16-bit id echoed from the request, then a 32-bit
	// status. A successful return leaves the read position on the payload.
	if (reply != REPLY)
	    throw new IOException
		(Resources.translate("@res:exception:Expected_a_reply"));
	int opId = data.readUnsignedShort();
	// A mismatched id raises the same exception as a wrong reply code, so the message alone cannot
	// tell the two apart.
	if (opId != operationId)
	    throw new IOException
		(Resources.translate("@res:exception:Expected_a_reply"));
	return data.readInt();
    }

    synchronized public void closeHandle(int handle) throws IOException {
	// Every request method in this class follows this pattern: clear the buffer, write the code,
	// id and arguments, rewind, send, then wait for and check the reply.
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(CLOSE_HANDLE);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(handle);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();

	int status = checkReplyStatusAndID(received, opId);
	// Any non-zero status is passed to ErrorCode.error; zero means success.
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }

    synchronized public int openDir(int attributes, String fileName)
	throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(OPEN_DIR);		       
	int opId = nextOperationId();
	frameData.writeShort(opId);
	// Bit 28 is always set on top of the attributes the caller passes.
	frameData.writeInt(attributes | 0x10000000);
	frameData.writeString(fileName);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	// The handle that comes after the status is what readDir and closeHandle take.
	return received.readInt();
    }

    synchronized public PsionFile[] readDir
	(int handle, String dir) throws IOException {
	Vector files = new Vector();
	boolean done = false;
	// Sends one READ_DIR request per iteration and keeps going until a reply carries the EOF
	// status.
	do {
	    frameData.reset();
	    frameData.setLength(0);
	    frameData.writeShort(READ_DIR);
	    int opId = nextOperationId();
	    frameData.writeShort(opId);
	    frameData.writeInt(handle);
	    frameData.reset();
	    sendFrame(frameData);
	    Data received = receiveFrame();
	    int status = checkReplyStatusAndID(received, opId);
	    // EOF marks the end of the directory, but that reply may still carry records, so they are
	    // parsed before the loop stops.
	    if ((status != 0) && (status != ErrorCode.EOF)) {
		ErrorCode.error(status);
	    }
	    int alignment = 0;
	    // A single reply can carry several file records; they are parsed until the reply is used
	    // up.
	    while (received.length() > 0) {
		Object[] values = extractFileInfo(received);
		// Indices 6 and 7 match the order of the array built by extractFileInfo.
		String longName = (String) values[6];
		String shortName = (String) values[7];
		PsionFile file = new PsionFile
		    (dir, longName, layer);
		file.setDetails(values);
		files.addElement(file);
		// File info records are 4 byte aligned; the padding
		// follows the short name.
		alignment = (4 - (shortName.length() % 4)) % 4;
		received.skipBytes(alignment);
	    }
	    if (status == ErrorCode.EOF) {
				// End of directory
		done = true;
	    }
	}
	while (!done);
	PsionFile[] fileArray = new PsionFile[files.size()];
	files.copyInto(fileArray);
	return fileArray;
    }

    synchronized public byte[] getDriveList() throws IOException {
	// The reply is read into a fixed 26-byte array, one byte per drive index.
	byte[] drives = new byte[26];
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(GET_DRIVE_LIST);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	received.readFully(drives);
	return drives;
    }

    synchronized public Drive volume(int drive) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(VOLUME);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(drive);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    // A failing status returns null instead of going to ErrorCode.error, so getAllDrives can
	    // skip drives that do not answer.
	    return null;
	}
	// Payload: five 32-bit fields, then size and free space as 64-bit values, then a label
	// prefixed with its length.
	int mediaType = received.readInt();
	int batteryStatus = received.readInt();
	int driveAttributes = received.readInt();
	int mediaAttributes = received.readInt();
	int uid = received.readInt();
	long size = received.readLong();
	long free = received.readLong();
	int len = received.readInt();
	String label = received.readString(len);
	return new Drive(drive, mediaType, batteryStatus, driveAttributes,
			 mediaAttributes, uid, size, free, label);
    }

    /**
     * Not synchronized: the list request and each volume call are separate exchanges, so other
     * operations can run between them.
     */
    public Drive[] getAllDrives() throws IOException {
	Vector driveList = new Vector();
	byte[] drives = getDriveList();
	for (int i = 0; i < drives.length; i++) {
	    // A non-zero byte marks the index as a drive, and the index itself is passed to volume as
	    // the drive number.
	    if (drives[i] != 0x00) {
		Drive drive = volume(i);
		if (drive != null) {
		    driveList.addElement(drive);
		}
	    }
	}
	Drive[] driveArray = new Drive[driveList.size()];
	driveList.copyInto(driveArray);
	return driveArray;
    }

    synchronized public void setVolumeLabel(int drive, String label)
	throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(SET_VOLUME_LABEL);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(drive);
	frameData.writeString(label);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }

    synchronized public int openFile
	(int mode, String fileName) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(OPEN_FILE);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(mode);
	frameData.writeString(fileName);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	// The returned handle is for later readFile, writeFile, flush and closeHandle calls.
	return received.readInt();
    }  

    synchronized public void readFile(int handle, byte[] b, int offset, int length)
	throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(READ_FILE);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(handle);
	// Only the byte count is sent. The reply must carry at least that many bytes, which fill b
	// from offset to offset + length.
	frameData.writeInt(length);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	received.readFully(b, offset, length);
    }

    synchronized public void writeFile(int handle, byte[] b, int offset, int length)
	throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(WRITE_FILE);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(handle);
	// The data goes in raw with no length field, so the server learns its size only from the frame
	// length.
	frameData.write(b, offset, length);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }

    synchronized public void deleteFile
	(String fileName) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(DELETE);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeString(fileName);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }

    private Object[] extractFileInfo(Data data) throws IOException {
	// Extract fields from reply
	int shortNameLength = data.readInt();
	int attributes = data.readInt();
	int size = data.readInt();
	long modified = data.readLong();
	int uid1 = data.readInt();
	int uid2 = data.readInt();
	int uid3 = data.readInt();
	int longNameLength = data.readInt();
	String longName = data.readString(longNameLength);
	// Pads the long name to a 4-byte boundary. For example, a 10-byte long name gives (4 - 2) % 4
	// = 2 bytes skipped before the short name.
	int alignment = (4 - (longNameLength % 4)) % 4;
	data.skipBytes(alignment);	   
	String shortName = data.readString(shortNameLength);
	// The element order is fixed: callers such as readDir index this array directly, and
	// PsionFile.setDetails receives it whole.
	return new Object[] {
	    new Integer(attributes),
	    new Integer(size),
	    new Long(modified),
	    new Integer(uid1),
	    new Integer(uid2),
	    new Integer(uid3),
	    longName, 
	    shortName
	};
    }

    synchronized public Object[] remoteEntry
	(String fileName) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(REMOTE_ENTRY);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeString(fileName);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	// Returns the same eight-element array as a directory record, but with no trailing padding
	// skipped.
	return extractFileInfo(received);
    }

    synchronized public void flush(int handle) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(FLUSH);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(handle);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }

    synchronized public void makeDir(String directory) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	// Uses the MK_DIR_ALL code; the single directory string is the only argument.
	frameData.writeShort(MK_DIR_ALL);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeString(directory);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }

    synchronized public void removeDir(String directory) throws IOException {
	System.out.println(directory);
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(RM_DIR);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeString(directory);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }

    synchronized public void setModified(long time, String fileName)
	throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(SET_MODIFIED);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	// The time goes in as a 64-bit value, ahead of the file name.
	frameData.writeLong(time);
	frameData.writeString(fileName);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
    }
  
    synchronized public void setSessionPath(String dir) throws IOException {
	// If the cached path already equals dir, nothing is sent. That can only happen after
	// sessionPath has filled the cache.
	if ((path != null) && (path.equals(dir)))
	    return;
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(SET_SESSION_PATH);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeString(dir);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	// Invalidate the cached path; sessionPath() fetches it from
	// the device again.
	path = null;
    }    

    synchronized public String sessionPath() throws IOException {
	// Always use cached value if present.
	if (path != null)
	    return path;
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(SESSION_PATH);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	// The reply is cached, so later calls return it without a round trip until setSessionPath
	// clears it.
	path = received.readString();
	return path;
    }    

    synchronized public int replaceFile(int mode, String fileName) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(REPLACE_FILE);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeInt(mode);
	frameData.writeString(fileName);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	if (status != 0) {
	    ErrorCode.error(status);
	}
	// Returns a handle in the same way as openFile.
	return received.readInt();
    }

    /**
     * The parameter hides the field of the same name, so this method never touches the cached
     * session path.
     */
    synchronized public boolean pathTest(String path) throws IOException {
	frameData.reset();
	frameData.setLength(0);
	frameData.writeShort(PATH_TEST);
	int opId = nextOperationId();
	frameData.writeShort(opId);
	frameData.writeString(path);
	frameData.reset();
	sendFrame(frameData);
	Data received = receiveFrame();
	int status = checkReplyStatusAndID(received, opId);
	// PATH_NOT_FOUND is reported as false; any other non-zero status throws.
	if (status == ErrorCode.PATH_NOT_FOUND) {
	    return false;
	}
	if (status != 0) {
	    ErrorCode.error(status);
	}
	return true;
    }

}
